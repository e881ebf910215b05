/*
 * The two modes a CuratorLockManager is constructed with.
 */
package kd.bos.dlock;

public enum DLockMode {
	performance, stability
}

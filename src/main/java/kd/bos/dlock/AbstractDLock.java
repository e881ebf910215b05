/*
 * Base class for DLock implementations; holds one shared empty String array.
 */
package kd.bos.dlock;

public abstract class AbstractDLock implements DLock {

	protected static final String[] empty_strings = new String[0];
}

/*
 * Hands out DLock objects per lock key, and reads, force-unlocks or force-clears keys by name.
 */
package kd.bos.dlock;

import java.util.Map;

public interface DLockManager {

	DLock createLock(String lockPath, String lockDesc, boolean reentrant);

	DLockInfo getLockInfo(String key);

	Map<String, DLockInfo> getAllLockInfo();

	void forceUnlock(String... keys);

	void forceClear(String... keys);
}

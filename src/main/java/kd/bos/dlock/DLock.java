package kd.bos.dlock;

/**
 * A distributed lock on one key, as handed out by a {@link DLockManager}.
 */
public interface DLock extends AutoCloseable {

	void lock();

	boolean tryLock();

	boolean tryLock(long timeoutMillis);

	void unlock();

	@Override
	void close();

	DLock fastMode();

	DLock stableMode();

	String[] getLockAccountIds();
}

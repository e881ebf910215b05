/*
 * Builds a mutex from Curator's InterProcessSemaphoreV2 with a single lease. Acquiring stores the
 * granted Lease, and release hands that same Lease back. The lock is tracked only through the
 * lease field, not per thread, so any thread may release it. The lock's desc becomes the data of
 * the lease node, which is where holder info can be read from.
 */
package kd.bos.dlock.curator;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreV2;
import org.apache.curator.framework.recipes.locks.Lease;

/**
 * A mutex made of a one-lease semaphore on fullPath: the holder's lease node,
 * fullPath/leases/...-lease-NNNN, holds the lock's desc, and waiters queue under fullPath/locks.
 */
public class InterProcessMutexPerformance implements InterProcessLock {

	/**
	 * A maximum of 1 lease makes the semaphore exclusive: a second acquirer waits until the lease
	 * is returned.
	 */
	private final InterProcessSemaphoreV2 semaphore;
	/**
	 * volatile, so a release on another thread sees the lease stored by the acquiring thread.
	 * Because it is not tied to a thread, isAcquiredInThisProcess is true for every thread while
	 * it is set.
	 */
	private volatile Lease lease;

	public InterProcessMutexPerformance(CuratorFramework client, String fullPath, String lockDesc) {
		semaphore = new InterProcessSemaphoreV2(client, fullPath, 1);
		// A null desc is stored as zero bytes rather than failing.
		semaphore.setNodeData(Objects.toString(lockDesc, "").getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void acquire() throws Exception {
		lease = semaphore.acquire();
	}

	@Override
	public boolean acquire(long time, TimeUnit unit) throws Exception {
		// On timeout the semaphore returns null, which both clears the field and makes this method
		// return false.
		lease = semaphore.acquire(time, unit);
		return lease != null;
	}

	@Override
	public void release() throws Exception {
		// The field is copied and cleared before the lease is returned. A second release() then
		// throws IllegalStateException, and if returnLease fails the lock is still treated as not
		// held.
		Lease held = lease;
		if (held == null) {
			throw new IllegalStateException("The lock is not held.");
		}
		lease = null;
		semaphore.returnLease(held);
	}

	@Override
	public boolean isAcquiredInThisProcess() {
		return lease != null;
	}
}

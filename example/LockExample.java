/*
 * Takes one lock on the key "order/1001" through a ZooKeeper manager and then a Redis manager, and
 * prints the holder info while it is held. After the try block closes the lock, it prints whether
 * the key is free again.
 */
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockManager;
import kd.bos.dlock.DLockMode;
import kd.bos.dlock.DLockUtil;
import kd.bos.dlock.curator.CuratorLockManager;
import kd.bos.dlock.redis.RedisLockManager;

/** Locks one key over ZooKeeper and one over Redis, and prints who holds each. */
public class LockExample {

	public static void main(String[] args) {
		// Performance mode is chosen here. The Curator tests expect no "acquired" marker node
		// under a key locked in this mode.
		DLockManager zookeeper = new CuratorLockManager(DLockUtil.getZookeeperUrl(),
				DLockUtil.getZKLockRootPath(true), DLockMode.performance);
		DLockManager redis = new RedisLockManager(DLockUtil.getRedisUrl(), DLockUtil.getRedisLockRootPath(true));
		for (DLockManager manager : new DLockManager[] { zookeeper, redis }) {
			// The lock is non-reentrant, so each pass gets a fresh DLock. try-with-resources calls
			// close() before the second println runs.
			try (DLock lock = manager.createLock("order/1001", "example", false)) {
				lock.lock();
				// getLockInfo is called while the key is held, so it shows this holder's desc and
				// owner.
				System.out.println(manager.getClass().getSimpleName() + ": " + manager.getLockInfo("order/1001"));
			}
			// The tests of both managers expect getLockInfo to return null once the only holder
			// has closed its lock, so this line should print true.
			System.out.println("released: " + (manager.getLockInfo("order/1001") == null));
		}
	}
}

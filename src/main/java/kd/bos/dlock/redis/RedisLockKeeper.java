package kd.bos.dlock.redis;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renews the expiry of every held RedisLocker from one daemon thread: a lock whose pttl has
 * fallen below half its expire time is touched again, and one whose key is gone is dropped.
 */
class RedisLockKeeper {

	private static final Logger log = LoggerFactory.getLogger(RedisLockKeeper.class);

	private static final long CHECK_INTERVAL_MILLIS = 1000;

	private static final Set<RedisLocker> kept = ConcurrentHashMap.newKeySet();
	private static Thread keeper;

	static synchronized void keep(RedisLocker locker) {
		kept.add(locker);
		if (keeper == null) {
			keeper = new Thread(RedisLockKeeper::run, "RedisLockKeeper");
			keeper.setDaemon(true);
			keeper.start();
		}
	}

	static void unkeep(RedisLocker locker) {
		kept.remove(locker);
	}

	private static void run() {
		while (true) {
			for (RedisLocker locker : kept) {
				try {
					long pttl = locker.pttl();
					// -2: the key is gone; -1: it has no expiry, which touchExpire sets again.
					if (pttl == -2 || (pttl < locker.getExpireTime() / 2 && !locker.touchExpire())) {
						kept.remove(locker);
					}
				} catch (Exception e) {
					log.warn("renew lock failed", e);
				}
			}
			try {
				Thread.sleep(CHECK_INTERVAL_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}

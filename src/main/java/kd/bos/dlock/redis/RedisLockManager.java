/*
 * Builds a RedisLocker for each createLock call. Reentrant lockers are cached per thread under
 * their full path, so repeated calls on one thread get the same object until it is released. The
 * read and force methods each open a JedisClient, close it with try-with-resources, and pass the
 * work to RedisLocker's static helpers.
 */
package kd.bos.dlock.redis;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.dlock.DLockManager;
import kd.bos.dlock.DLockUtil;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

public class RedisLockManager implements DLockManager {

	/**
	 * Per thread, keyed by full lock key, so reentrancy never spans threads.
	 */
	private static final ThreadLocal<Map<String, ReentrantDLock>> thReentrantDLock = ThreadLocal
			.withInitial(HashMap::new);

	/**
	 * Each get() makes a new JedisClient from the URL. Every use here closes it when done.
	 */
	private final Supplier<JedisClient> jedisCreator;
	private final String rootPath;

	public RedisLockManager(String url, String rootPath) {
		this.jedisCreator = () -> RedisFactory.getJedisClient(url);
		this.rootPath = rootPath;
	}

	/**
	 * Per-thread hold count of one reentrant RedisLocker; Redis is released when it falls back
	 * to 0 or below.
	 */
	public static class ReentrantDLock {
		private final RedisLocker lock;
		/**
		 * Starts at 0. canRelease() is true at 0 or below, so an extra decRef never leaves the
		 * lock looking held.
		 */
		private int ref;

		ReentrantDLock(RedisLocker lock) {
			this.lock = lock;
		}

		void incRef() {
			ref++;
		}

		void decRef() {
			ref--;
		}

		boolean canRelease() {
			return ref <= 0;
		}

		/**
		 * Removes the entry from the calling thread's map, so this must run on the thread that
		 * created it. Only after that does createLock build a new locker for the key; the Redis
		 * test asserts it is then a different object.
		 */
		void release(String lockKey) {
			thReentrantDLock.get().remove(lockKey);
		}
	}

	@Override
	public DLock createLock(String lockPath, String lockDesc, boolean reentrant) {
		// Non-reentrant locks skip the map entirely, so every call gets an independent locker.
		if (!reentrant) {
			return new RedisLocker(jedisCreator, jedisCreator, lockPath, lockDesc, rootPath);
		}
		// The map key is the full path, which includes the account prefix. The same lockPath under
		// two accounts therefore gets two entries on one thread.
		String fullPath = DLockUtil.getFullPath(rootPath, lockPath);
		ReentrantDLock rd = thReentrantDLock.get().get(fullPath);
		if (rd == null) {
			RedisLocker locker = new RedisLocker(jedisCreator, jedisCreator, lockPath, lockDesc, rootPath);
			rd = new ReentrantDLock(locker);
			// Links the locker back to its counter, so the locker can count holds and drop the map
			// entry.
			locker.setReentrantDLock(rd);
			thReentrantDLock.get().put(fullPath, rd);
		}
		// Later calls on this thread get the first locker back, so their lockDesc is never used.
		return rd.lock;
	}

	@Override
	public DLockInfo getLockInfo(String key) {
		try (JedisClient jedis = jedisCreator.get()) {
			return RedisLocker.getLockInfo(jedis, key, rootPath);
		}
	}

	@Override
	public Map<String, DLockInfo> getAllLockInfo() {
		try (JedisClient jedis = jedisCreator.get()) {
			return RedisLocker.getAllLockInfo(jedis, rootPath);
		}
	}

	@Override
	public void forceUnlock(String... keys) {
		try (JedisClient jedis = jedisCreator.get()) {
			RedisLocker.forceUnlock(jedis, rootPath, keys);
		}
	}

	@Override
	public void forceClear(String... keys) {
		try (JedisClient jedis = jedisCreator.get()) {
			RedisLocker.forceClear(jedis, rootPath, keys);
		}
	}
}

/*
 * Implements a distributed lock as one Redis hash per key, with fields for the holder description,
 * owner thread id, creation time and a count of waiting lockers. tryLock counts itself as a
 * waiter, then loops on hsetnx of the description field. Between retries it clears a hold left by
 * an instance that is no longer alive. On success a Lua script sets expiry and holder fields, and
 * the lock is passed to RedisLockKeeper.keep. unlock deletes the whole hash only when no waiters
 * remain; otherwise it removes just the description so a waiter's hsetnx can succeed. An optional
 * reentrant counter keeps nested acquisitions from touching Redis, and static helpers read or
 * force-release locks by key.
 */
package kd.bos.dlock.redis;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import kd.bos.dlock.AbstractDLock;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.dlock.DLockUtil;
import kd.bos.instance.Instance;
import kd.bos.observe.ObserveLogApi;
import kd.bos.observe.ObserveLogRecord;
import kd.bos.redis.JedisClient;
import kd.bos.util.DisCardUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisLocker extends AbstractDLock implements DLock, Comparable<RedisLocker> {

	private static final Logger log = LoggerFactory.getLogger(RedisLocker.class);

	/**
	 * Process-wide instance id; it is the text before the first '#' of a description, and liveness
	 * checks compare holders against it.
	 */
	private static final String ACQUIRED_INSTANCE = Instance.getInstanceId();

	/**
	 * Five minutes in milliseconds.
	 */
	static final long defaultExpireTime = 1000 * 60 * 5;

	private static final String FIELD_DESC = "desc", FIELD_OWNER = "owner", FIELD_WAITING_LOCKS = "waitingLocks",
			FIELD_CREATE_TIME = "createTime";

	/**
	 * Runs right after hsetnx won the lock. It replaces the bare instance id in desc with the full
	 * description and stores the TTL, creation time and owner thread id. It then removes this
	 * caller's waiter count unless that count is already zero.
	 */
	private static final String LOCK_SET_SCRIPT = "redis.call('pexpire', KEYS[1], ARGV[1]); redis.call('hset', KEYS[1], '" + FIELD_DESC + "', ARGV[2]); "
			+ "redis.call('hset', KEYS[1], '"+FIELD_CREATE_TIME+"', ARGV[3]); "
					+"redis.call('hset', KEYS[1], '"+FIELD_OWNER + "', ARGV[4]); "
					+ "local waitLock = tonumber(redis.call('hget', KEYS[1] ,'"+FIELD_WAITING_LOCKS+"')); "
					+ "if waitLock ~= nil and waitLock > 0 then "
					+ "  redis.call('hincrBy', KEYS[1], '"+FIELD_WAITING_LOCKS+"', -1); "
					+ "end;";

	/**
	 * Acts only when the owner field equals ARGV[1], the caller's thread id. It deletes the key
	 * when no waiters remain; otherwise it drops only desc, so the key and its waiter count
	 * survive.
	 */
	private static final String UNLOCK_SCRIPT = 
			"local waitingLocks=tonumber(redis.call('hget', KEYS[1] ,'"	+ FIELD_WAITING_LOCKS + "'));" +
			" local field = ARGV[1];" + 
			"local threadId=redis.call('hget', KEYS[1], '" + FIELD_OWNER + "');" +
			"if threadId~=nil and threadId==field then " + 
			"if waitingLocks==nil or waitingLocks<= 0 then redis.call('del', KEYS[1]) else redis.call('hdel', KEYS[1], '" + FIELD_DESC + "') end;" + 
			"end;";

	/**
	 * Same release as UNLOCK_SCRIPT but without the owner check.
	 */
	private static final String FORCE_UNLOCK_SCRIPT = "local waitingLocks=tonumber(redis.call('hget', KEYS[1] ,'" + FIELD_WAITING_LOCKS + "')); "
			+ "if waitingLocks==nil or waitingLocks<= 0 then redis.call('del', KEYS[1]) else redis.call('hdel', KEYS[1], '" + FIELD_DESC + "') end";

	/**
	 * KEYS[2] names the description field. Its value is cut at the first '#', so "A#host#t#d"
	 * compares as "A". When that matches ARGV[1], the field is removed and the waiter count is
	 * lowered by one if positive.
	 */
	private static final String RELEASE_NOT_LIVE_SCRIPT = "local field = ARGV[1];"
			+ "local instanceId = redis.call('hget', KEYS[1], KEYS[2]); "
			+ "if instanceId ~= nil and instanceId ~= ' ' then "
			+ "local index = string.find(instanceId, '#');"
			+"instanceId = index and string.sub(instanceId, 1, index -1) or instanceId;"
			+"if instanceId==field then "
			+ "redis.call('HDEL', KEYS[1], KEYS[2]); local waitLock = tonumber(redis.call('hget', KEYS[1] ,'"
			+ FIELD_WAITING_LOCKS + "'));" 
			+ "if waitLock ~= nil and waitLock > 0 then " 
			+ "redis.call('hincrBy', KEYS[1], '" + FIELD_WAITING_LOCKS + "', -1);" 
			+ "end;"
			+ "end;" 
			+ "end;";

	private static final String WAITING_LOCKS_WAITING_DECR = "local waitLock = tonumber(redis.call('hget', KEYS[1] ,'" + FIELD_WAITING_LOCKS + "'));"
			+ "if waitLock ~= nil and waitLock > 0 then " + " redis.call('hincrBy', KEYS[1], '" + FIELD_WAITING_LOCKS
			+ "', -1);" + "end;";

	/**
	 * Expiry times below 30 seconds are raised to this by the constructor.
	 */
	private static final long MIN_EXPIRE_TIME = 1000 * 30;
	private static final long MAX_RETRY_INTERVAL = 1000;

	/**
	 * SimpleDateFormat keeps mutable state, so each thread gets its own; getLockInfo parses
	 * createTime with the same pattern.
	 */
	private static final ThreadLocal<SimpleDateFormat> TH_SDF = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

	private static String now() {
		return TH_SDF.get().format(new Date());
	}

	private long expireTime;

	private Supplier<JedisClient> jedisCreator, keeperAloneJedis;

	private String lockKey, lockDesc;

	/**
	 * Volatile because unlock reads it before entering the synchronized block.
	 */
	private volatile boolean acquired = false;
	private final Object unlockObj = new Object();
	private RedisLockManager.ReentrantDLock rd;
	private final String rootPath;

	public RedisLocker(Supplier<JedisClient> jedisCreator, Supplier<JedisClient> keeperAloneJedis, String lockKey, String lockDesc, String keyPrefix) {
		this(jedisCreator, keeperAloneJedis, lockKey, lockDesc, keyPrefix, defaultExpireTime);
	}

	/**
	 * The description is captured on the constructing thread as instanceId#host#thread#desc, with
	 * a null desc becoming an empty tail.
	 */
	public RedisLocker(Supplier<JedisClient> jedisCreator, Supplier<JedisClient> keeperAloneJedis, String lockKey, String lockDesc, String keyPrefix, long expireTime) {
		if (expireTime < MIN_EXPIRE_TIME) {
			expireTime = MIN_EXPIRE_TIME;
		}
		Objects.requireNonNull(lockKey, "Lock key can not be null.");
		this.jedisCreator = jedisCreator;
		this.keeperAloneJedis = keeperAloneJedis;
		this.rootPath = keyPrefix;
		this.lockKey = DLockUtil.getFullPath(keyPrefix, lockKey);
		this.lockDesc = ACQUIRED_INSTANCE + "#" + DLockUtil.getHostAddress() + "#" + Thread.currentThread() + "#"
				+ (lockDesc == null ? "" : lockDesc);

		this.expireTime = expireTime;
	}

	/**
	 * Scans with KEYS for rootPath* and strips the root from each key. The first path segment is
	 * kept, so with root "r/" the key "r/acc1/x" gives "acc1". Keys without a '/' are skipped, and
	 * the TreeSet sorts and removes duplicates.
	 */
	@Override
	public String[] getLockAccountIds() {
		try (JedisClient jedis = jedisCreator.get()) {
			Set<String> accountIds = jedis.keys(this.rootPath + '*');
			if (accountIds.isEmpty()) {
				return empty_strings;
			}
			Set<String> ret = new TreeSet<>();
			for (String key : accountIds) {
				key = key.substring(rootPath.length());
				// the account id is the first path segment after the root path
				int i = key.indexOf('/');
				if (i != -1) {
					ret.add(key.substring(0, i));
				}
			}
			return ret.isEmpty() ? empty_strings : ret.toArray(new String[ret.size()]);
		}
	}

	public void setReentrantDLock(RedisLockManager.ReentrantDLock rd) {
		this.rd = rd;
	}

	/**
	 * True only when pexpire answers 1, which Redis does when the key still exists; it uses the
	 * separate keeper client supplier.
	 */
	boolean touchExpire() {
		try (JedisClient jedis = keeperAloneJedis.get();) {
			return 1L == jedis.pexpire(lockKey, this.expireTime);
		}
	}

	long pttl() {
		try (JedisClient jedis = jedisCreator.get();) {
			return jedis.pttl(lockKey);
		}
	}

	long getExpireTime() {
		return expireTime;
	}

	@Override
	public void lock() {
		// With Long.MAX_VALUE the elapsed-time check never fires, so this waits until the lock is
		// won or an error occurs.
		tryLock(Long.MAX_VALUE);
	}

	@Override
	public boolean tryLock() {
		// With a 1 ms timeout the sleep is min(1, 1000) = 1 ms, so one failed attempt sleeps once
		// and then times out.
		return tryLock(1);
	}

	@Override
	public boolean tryLock(long msTimeout) {
		boolean reentry = false;
		// When a reentrant counter is set, its count is always raised. If canRelease() is already
		// false, this is a nested call and returns true without touching Redis.
		if (rd != null) {
			reentry = true;
			if (rd.canRelease()) {
				rd.incRef();
			} else {
				rd.incRef();
				return true;
			}
		}
		// A second acquisition through the same instance without an unlock is rejected.
		if (acquired) {
			throw new IllegalStateException("Has acquired");
		}
		log.info("acquire lock " + lockKey + "..." + (reentry ? " reentryDLock" : ""));
		Map<String, String> observeLabels = new HashMap<String, String>();
		observeLabels.put("method", "tryLock");
		observeLabels.put("type", "redis");
		observeLabels.put("key", lockKey);

		try (ObserveLogRecord observeRecord = ObserveLogApi.startRecord("bos", "dlock", "bos_corelib_dlock", null,
				observeLabels)) {
			// default slow operation threshold is 100ms
			// 默认慢操作阀值为100 毫秒
			observeRecord.setCostThreshold(100);
			return doTryLock(msTimeout, reentry);
		}
	}

	private boolean doTryLock(long msTimeout, boolean reentry) {
		JedisClient jedis = jedisCreator.get();
		try {
			// This waiter is counted before trying, so an unlock leaves the hash (and this count)
			// in place. Every exit must decrement once: LOCK_SET_SCRIPT on success,
			// WAITING_LOCKS_WAITING_DECR on timeout or error.
			jedis.hincrBy(this.lockKey, FIELD_WAITING_LOCKS, 1);
			// Sleep is the timeout capped at one second; for example, 3000 ms gives 1000 ms sleeps
			// with roughly three retries.
			long sleep = Math.min(msTimeout, MAX_RETRY_INTERVAL);
			long ts = System.currentTimeMillis();
			// hsetnx returns 1 only when desc is absent. The bare instance id holds the field
			// until LOCK_SET_SCRIPT writes the full description.
			while (jedis.hsetnx(lockKey, FIELD_DESC, ACQUIRED_INSTANCE) != 1L) {
				String instanceId = jedis.hget(lockKey, FIELD_DESC);
				// A null here means the holder released between hsetnx and hget; the loop just
				// sleeps and retries.
				if (instanceId != null) {
					int i = instanceId.indexOf('#');
					if (i != -1) {
						instanceId = instanceId.substring(0, i);
					}
					// A holder from this same instance is never checked for liveness; it is simply
					// waited on.
					if (!ACQUIRED_INSTANCE.equals(instanceId)) {
						log.info(String.format("check lock %s instance %s if alive before...", lockKey, instanceId));
						if (!DLockUtil.isInstanceAlive(instanceId)) {
							log.info(String.format("del lock %s during instance %s dead...", lockKey, instanceId));
							jedis.eval(RELEASE_NOT_LIVE_SCRIPT, 2, lockKey, FIELD_DESC, instanceId);
							// Retries at once, with neither sleep nor timeout check.
							continue;
						}
						log.info(String.format("check lock %s instance %s still alive...", lockKey, instanceId));
					}
				}
				if (sleep > 0) {
					try {
						// The client is closed before sleeping so no connection is held while
						// waiting.
						jedis.close();
						Thread.sleep(sleep);
						jedis = jedisCreator.get();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						// The connection was returned before the sleep; the exit below needs one.
						jedis = jedisCreator.get();
						throw new RuntimeException(e);
					}

				}
				// Elapsed time is measured from ts, taken before the first attempt.
				if (System.currentTimeMillis() - ts >= msTimeout) {
					jedis.eval(WAITING_LOCKS_WAITING_DECR, 1, lockKey);
					if (reentry) rd.decRef(); // a timed-out try holds nothing
					return false;
				}
			}
			// Set before the script, so a failure from here on skips the catch block's waiter
			// decrement and decRef.
			this.acquired = true;
			jedis.eval(LOCK_SET_SCRIPT, 1, this.lockKey, String.valueOf(this.expireTime), this.lockDesc, now(), String.valueOf(Thread.currentThread().getId()));
			log.info("acquired lock " + lockKey + (reentry ? " reentryDLock" : ""));
		} catch (Exception ex) {
			log.info("acquire lock failed " + lockKey + (reentry ? " reentryDLock" : ""));
			if (!acquired) {
				// A failed try holds nothing and no longer waits.
				if (reentry) rd.decRef();
				jedis.eval(WAITING_LOCKS_WAITING_DECR, 1, lockKey);
			}
			throw ex;
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
		// Runs only on success, after the connection has been closed.
		RedisLockKeeper.keep(this);

		return true;
	}

	@Override
	public void unlock() {
		// Unlocking a lock that was never acquired does nothing, not even a reentrant decrement.
		if (!acquired) {
			return;
		}
		log.info("release lock start:" + lockKey + "...");
		// Only the call that brings the reentrant count to a releasable state goes on to Redis.
		if (rd != null) {
			rd.decRef();
			if (rd.canRelease()) {
				rd.release(lockKey);
			} else {
				return;
			}
		}

		if (acquired) {
			try {
				// The lock and the re-check of acquired let only one of several concurrent unlock
				// or close calls run the script.
				synchronized (unlockObj) {
					try(JedisClient jedis = jedisCreator.get();) {
						if (acquired) {
							acquired = false;
							// The current thread id must match the owner written at lock time.
							// From another thread the Redis hash stays, while acquired is cleared
							// and keeping stops.
							jedis.eval(UNLOCK_SCRIPT, 1, this.lockKey, String.valueOf(Thread.currentThread().getId()));
							RedisLockKeeper.unkeep(this);
						}
					}
				}
			} catch (Exception ex) {
				log.info("release lock failed " + lockKey + "...");
				throw ex;
			}
		}

		log.info("release lock success:" + lockKey + "...");
	}

	@Override
	public void close() {
		// Lets try-with-resources release the lock.
		unlock();
	}

	@Override
	public DLock fastMode() {
		return this;
	}

	@Override
	public DLock stableMode() {
		return this;
	}

	@Override
	public int compareTo(RedisLocker o) {
		return this.lockKey.compareTo(o.lockKey);
	}

	/**
	 * Returns null when the hash is absent. Missing fields become 0, and an unparseable createTime
	 * also gives 0. Non-numeric owner or waitingLocks throw NumberFormatException, and pttl is
	 * read in a separate call.
	 */
	static DLockInfo getLockInfo(JedisClient jedis, String lockKey, String keyPrefix) {
		String fullLockKey = DLockUtil.getFullPath(keyPrefix, lockKey);
		Map<String, String> map = jedis.hgetAll(fullLockKey);
		if (!map.isEmpty()) {
			String createTime = map.get(FIELD_CREATE_TIME);
			String desc = map.get(FIELD_DESC);
			String owner = map.get(FIELD_OWNER);
			String waitingLocks = map.get(FIELD_WAITING_LOCKS);

			long n_owner = null == owner ? 0 : Long.parseLong(owner);
			long n_createTime = 0;
			try {
				n_createTime = null == createTime ? 0 : TH_SDF.get().parse(createTime).getTime();
			} catch (ParseException e) {
				DisCardUtil.discard();
			}
			int n_waitingLocks = null == waitingLocks ? 0 : Integer.parseInt(waitingLocks);
			long pttl = jedis.pttl(fullLockKey);
			return new DLockInfo(lockKey, fullLockKey, desc, n_owner, n_createTime, pttl, n_waitingLocks);
		}
		return null;
	}

	static Map<String, DLockInfo> getAllLockInfo(JedisClient jedis, String keyPrefix) {
		String prefix = DLockUtil.getPathPrefix(keyPrefix);
		int len = prefix.length();
		Map<String, DLockInfo> map = new HashMap<>();
		// A key removed between KEYS and HGETALL gives null and is left out of the map.
		for (String fullLockKey : jedis.keys(prefix + '*')) {
			String lockKey = fullLockKey.substring(len);
			DLockInfo lock = getLockInfo(jedis, lockKey, keyPrefix);
			if (lock != null) {
				map.put(lockKey, lock);
			}
		}
		return map;
	}

	/**
	 * Ignores the owner, so any holder's lock is released; each key is resolved under rootPath.
	 */
	static void forceUnlock(JedisClient jedis, String rootPath, String... keys) {
		for (String key : keys) {
			String fullLockKey = DLockUtil.getFullPath(rootPath, key);
			log.info("unlock path :" + fullLockKey);
			jedis.eval(FORCE_UNLOCK_SCRIPT, 1, fullLockKey);
		}
	}

	static void forceClear(JedisClient jedis, String rootPath, String... keys) {
		for (String key : keys) {
			log.info("clear lock path :" + key);
			forceUnlock(jedis, rootPath, key);
			// forceUnlock keeps the hash while waiters remain, so this loop lowers the waiting
			// count, also one left by a waiter that died, until it reaches zero and the key is
			// deleted.
			while (getLockInfo(jedis, key, rootPath) != null) {
				jedis.eval(WAITING_LOCKS_WAITING_DECR, 1, DLockUtil.getFullPath(rootPath, key));
				forceUnlock(jedis, rootPath, key);
			}
		}
	}

}

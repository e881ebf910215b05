/*
 * Hands out distributed locks stored as ZooKeeper nodes under a root path, each lock path served
 * by a Curator client picked by ZookeeperClientSplit. createLock builds an anonymous DLock whose
 * lock, tryLock and unlock create a performance or stability mutex on demand. Reentrant locks
 * share a per-thread reference count, so only the outermost acquire and release touch ZooKeeper. A
 * static per-path counter in keySizeMap counts locks created and not yet unlocked; once it passes
 * the configured maximum, the real number of waiters is checked before acquiring. Reporting
 * methods walk the node tree for holders and waiters, and the force methods delete lease or whole
 * lock nodes and adjust the counter.
 */
package kd.bos.dlock.curator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.bundle.Resources;
import kd.bos.context.RequestTimeoutContext;
import kd.bos.dlock.AbstractDLock;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.dlock.DLockManager;
import kd.bos.dlock.DLockMode;
import kd.bos.dlock.DLockUtil;
import kd.bos.dlock.config.DLockConfig;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.KDExceptionKit;
import kd.bos.instance.Instance;
import kd.bos.observe.ObserveLogApi;
import kd.bos.observe.ObserveLogRecord;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.DisCardUtil;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.BackgroundVersionable;
import org.apache.curator.framework.api.ExistsBuilder;
import org.apache.curator.framework.api.GetChildrenBuilder;
import org.apache.curator.framework.api.GetDataBuilder;
import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CuratorLockManager implements DLockManager {

	private static final Logger log = LoggerFactory.getLogger(CuratorLockManager.class);

	private static final String TRACER_NAME = "DLock";
	private static final String AUDIT_NAME = "dlock_cost";

	private static final String LEASE_PARENT = "leases";
	private static final String LOCK_PARENT = "locks";

	private static final String LOCK_ACQUIRED = "acquired";
	/**
	 * Taken from InterProcessMutexStability, so forceUnlock and forceClear remove the "acquired"
	 * marker from the same Redis endpoint when DLockConfig.useRedisAcquired() is on.
	 */
	private static final String REDIS_URL = InterProcessMutexStability.REDIS_URL;

	/**
	 * Shared results of getLockInfo. The first is returned when a leases node exists with no
	 * children: the key is a lock nobody holds, so the tree walk stops there. The second is
	 * returned when there is no leases node or a read fails, so the walk treats the key as an
	 * inner node and descends into its children.
	 */
	private static final DLockInfoItem no_lockinfo_with_lockkey = new DLockInfoItem(null, true);
	private static final DLockInfoItem no_lockinfo_without_lockkey = new DLockInfoItem(null, false);

	private static class DLockInfoItem {
		private DLockInfo info;
		private boolean isLockKey;

		private DLockInfoItem(DLockInfo info, boolean isLockKey) {
			this.info = info;
			this.isLockKey = isLockKey;
		}
	}

	/**
	 * Per-thread map from full path to reentrant wrapper. A reentrant createLock on the same
	 * thread returns the lock already stored here. Entries are removed only when unlock brings the
	 * count to zero.
	 */
	private static final ThreadLocal<Map<String, ReentrantDLock>> thReentrantDLock = ThreadLocal
			.withInitial(() -> new HashMap<>());

	private DLockMode defaultMode;
	private ZookeeperClientSplit zkClient;

	private String connectString;
	private final String rootPath;

	/**
	 * Static, so it is shared by every manager in the JVM. A path's entry is removed once its
	 * count drops to zero or below.
	 */
	private static volatile Map<String, AtomicInteger> keySizeMap = new ConcurrentHashMap<>();

	public CuratorLockManager(String connectString, String rootPath, DLockMode defaultMode) throws KDException {
		this.connectString = connectString;
		// A null root becomes the empty string; otherwise surrounding blanks are trimmed.
		this.rootPath = rootPath == null ? "" : rootPath.trim();
		this.defaultMode = defaultMode;

		start();
	}

	private void start() throws KDException {
		this.zkClient = new ZookeeperClientSplit(connectString);
	}

	/**
	 * ref counts successful acquisitions by the owning thread. canRelease is true once ref falls
	 * to zero or below. It is reached only through the ThreadLocal map, so it needs no
	 * synchronization.
	 */
	static class ReentrantDLock {
		private DLock lock;
		private int ref;

		ReentrantDLock(DLock lock) {
			this.lock = lock;
			this.ref = 0;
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
	}

	/**
	 * A null lockPath fails here with a NullPointerException from trim.
	 */
	private String getFullPath(String lockPath) {
		return DLockUtil.getFullPath(rootPath, lockPath.trim());
	}

	@Override
	public DLock createLock(String lockPath, String lockDesc, boolean reentrant) {
		// The client is chosen from the raw lockPath and captured by the returned lock for all of
		// its ZooKeeper calls.
		CuratorFramework client = zkClient.getBalanceClient(lockPath);

		String fullPath = getFullPath(lockPath);

		String safeLockPath = DLockUtil.maskSensitiveParams(lockPath);
		String safeFullPath = DLockUtil.maskSensitiveParams(fullPath);

		// A thread that already holds an entry gets the same DLock back, and the counter is not
		// incremented again.
		if (reentrant) {
			ReentrantDLock rlock = thReentrantDLock.get().get(fullPath);
			if (rlock != null) {
				return rlock.lock;
			}
		}

		// The counter object is captured by the lock and later passed to validateLockCount.
		AtomicInteger count = keySizeMap.computeIfAbsent(fullPath, k -> new AtomicInteger(0));
		incrementLockCount(count);

		DLock lock = new AbstractDLock() {

			private static final String TRACER_ACQUIRE_NAME = "acquire";
			private static final String TRACER_PATH_TAG_NAME = "path";

			// acquired is true only between a successful acquire and its release.
			// lockOccurException marks a failed acquire that has already decremented the counter.
			// calledUnlock makes unlock decrement at most once, however often unlock or close
			// runs.
			private boolean acquired = false;
			private boolean lockOccurException = false;

			private boolean calledUnlock = false;

			// fastMode and stableMode change this, but only before getMutex has cached a mutex;
			// after release the mutex is dropped, so the next acquire uses the current mode.
			private DLockMode lockMode = defaultMode;

			private InterProcessLock mutex;

			@Override
			public String[] getLockAccountIds() {
				GetChildrenBuilder getChildren = client.getChildren();
				try {
					// Lists children of the root path's parent. For a root of "/dlock/acct1" that
					// is "/dlock". A root without '/' makes substring throw, which ends in the
					// empty array.
					String path = rootPath.substring(0, rootPath.lastIndexOf('/'));
					List<String> accountIds = getChildren.forPath(path);
					if (!accountIds.isEmpty()) {
						Set<String> ret;
						if (DLockConfig.isdLockVersion2()) {
							ret = accountIds.stream().collect(Collectors.toSet());
						} else {
							// Only children starting with "__dlock__" count, with the prefix
							// removed: "__dlock__100" gives "100".
							ret = getPrefixAccountIds("__dlock__", accountIds);
						}
						return ret.isEmpty() ? AbstractDLock.empty_strings : ret.toArray(new String[ret.size()]);
					}
				} catch (Exception e) {
					DisCardUtil.discard();
				}
				return AbstractDLock.empty_strings;
			}

			private Set<String> getPrefixAccountIds(String prefix, List<String> accountIds) {
				Set<String> ret = new TreeSet<>();
				for (String key : accountIds) {
					if (key.startsWith(prefix)) {
						ret.add(key.substring(prefix.length()));
					}
				}
				return ret;
			}

			// unlock calls this with ensureCreate false, so a missing mutex there raises
			// IllegalStateException instead of creating one.
			private InterProcessLock getMutex(boolean ensureCreate) {
				if (mutex == null) {
					if (!ensureCreate) {
						throw new IllegalStateException(
								Resources.getString("bos-dlock", "CuratorLockManager_0"));
					}
					switch (lockMode) {
						case performance:
							mutex = new InterProcessMutexPerformance(client, fullPath, lockDesc);
							break;
						case stability:
							mutex = new InterProcessMutexStability(client, fullPath, lockDesc);
							break;
						default:
							throw new UnsupportedOperationException("Unsupproted mode: " + lockMode);
					}
				}
				return mutex;
			}

			@Override
			public void lock() {
				try {
					// Runs before any acquire, so an overloaded path fails before adding another
					// waiter.
					validateLockCount(fullPath, count, client);

					log.info("acquire lock " + safeLockPath + "...");
					if (reentrant) {
						// Only the first acquisition (ref 0) goes to ZooKeeper; nested calls just
						// raise the count.
						ReentrantDLock rd = thReentrantDLock.get().computeIfAbsent(fullPath, k -> new ReentrantDLock(this));
						if (rd.ref <= 0) {
							tryAcquire();
						}

						rd.incRef();
					} else {
						tryAcquire();
					}
					log.info("acquired lock " + safeLockPath);

				} catch (Exception e) {
					log.error("acquire lock failed: " + safeFullPath, e);
					// The counter was incremented in createLock; decrementing here and setting the
					// flag keeps a later unlock from decrementing twice.
					this.lockOccurException = true;
					decrementLockCount(fullPath);
					throw KDExceptionKit.wrapRuntimeException(e);
				}
			}

			private void tryAcquire() throws Exception {
				// The blocking acquire is wrapped in a trace span, a memory trace, an audit entry
				// and an observe record with a 100 ms cost threshold. try-with-resources closes
				// all of them. acquired is set only after acquire returns normally.
				Map<String, String> observeLabels = new HashMap<>();
				observeLabels.put("method", "acquire");
				observeLabels.put("type", "zk");
				observeLabels.put("key", safeLockPath);
				try (TraceSpan ts = Tracer.create(TRACER_NAME, TRACER_ACQUIRE_NAME);
						MemSpanTrace mst = MemSpanTrace.create(TRACER_NAME, TRACER_ACQUIRE_NAME);
						Auditable audit = Audit.audit(AUDIT_NAME, lockPath);
						ObserveLogRecord observeRecord = ObserveLogApi.startRecord("bos", "dlock",
								"bos_corelib_dlock", null, observeLabels)
				) {
					observeRecord.setCostThreshold(100);// ms
					mst.addTag(TRACER_PATH_TAG_NAME, lockPath);
					ts.addTag(TRACER_PATH_TAG_NAME, lockPath);
					getMutex(true).acquire();
					acquired = true;
				}
			}

			@Override
			public boolean tryLock(long timeoutMillis) {

				Map<String, String> observeLabels = new HashMap<>();
				observeLabels.put("method", "tryLock");
				observeLabels.put("type", "zk");
				observeLabels.put("key", safeLockPath);
				try (ObserveLogRecord observeRecord = ObserveLogApi.startRecord("bos", "dlock", "bos_corelib_dlock",
						null, observeLabels)) {
					observeRecord.setCostThreshold(100);// ms
					try {
						validateLockCount(fullPath, count, client);
						log.info("acquire lock " + safeLockPath + "...");
						if (reentrant) {
							ReentrantDLock rd = thReentrantDLock.get().computeIfAbsent(fullPath, k -> new ReentrantDLock(this));
							// A nested tryLock succeeds at once without contacting ZooKeeper.
							if (rd.ref > 0) {
								rd.incRef();
								log.info("acquired lock " + safeLockPath);
								return true;
							} else {
								if (getMutex(true).acquire(timeoutMillis, TimeUnit.MILLISECONDS)) {
									acquired = true;
									rd.incRef();
									log.info("acquired lock " + safeLockPath);
									return true;
								}
							}
						} else {
							if (getMutex(true).acquire(timeoutMillis, TimeUnit.MILLISECONDS)) {
								acquired = true;
								log.info("acquired lock " + safeLockPath);
								return true;
							}
						}
						// A timeout leaves the counter raised. The caller's unlock still
						// decrements it, then returns early because nothing was acquired.
						return false;
					} catch (Exception e) {
						log.error("acquire lock failed: " + safeFullPath, e);
						this.lockOccurException = true;
						decrementLockCount(fullPath);
						throw KDExceptionKit.wrapRuntimeException(e);
					}
				}
			}

			@Override
			public boolean tryLock() {
				// Waits at most 1 ms.
				return tryLock(1L);
			}

			@Override
			public void unlock() {
				if (!lockOccurException) {
					if (!calledUnlock) {
						decrementLockCount(fullPath);
					}
				}

				calledUnlock = true;

				// Nothing was acquired, for example after a timed-out tryLock, so there is no
				// mutex to release.
				if (!this.acquired) {
					return;
				}

				// The caller's request timeout context is cleared for the whole release and
				// restored in finally.
				RequestTimeoutContext requestTimeoutContext = RequestTimeoutContext.get();
				RequestTimeoutContext.set(null);
				try {
					log.info("release lock start:" + safeLockPath + "...");
					if (reentrant) {
						ReentrantDLock rd = thReentrantDLock.get().get(fullPath);
						if (rd == null) {
							throw new IllegalStateException(
									Resources.getString("bos-dlock", "CuratorLockManager_1"));
						}

						// The ZooKeeper mutex is released only when the outermost holder unlocks.
						// Clearing mutex, acquired and the thread entry lets a later createLock
						// start fresh.
						rd.decRef();
						if (rd.canRelease()) {
							getMutex(false).release();
							this.mutex = null;
							this.acquired = false;
							thReentrantDLock.get().remove(fullPath);
							tryClear(client, fullPath);
						}
					} else {
						// Dropping the cached mutex makes the next lock build a new one in the
						// current mode.
						getMutex(false).release();
						this.mutex = null;
						this.acquired = false;

						tryClear(client, fullPath);
					}
					log.info("release lock success:" + safeLockPath + "...");
				} catch (Throwable e) {
					log.error("unlock failed: " + safeFullPath, e);
					throw KDExceptionKit.wrapRuntimeException(e);
				} finally {
					RequestTimeoutContext.set(requestTimeoutContext);
				}
			}

			@Override
			public void close() {
				unlock();
			}

			@Override
			public DLock fastMode() {
				this.lockMode = DLockMode.performance;
				return this;
			}

			@Override
			public DLock stableMode() {
				this.lockMode = DLockMode.stability;
				return this;
			}
		};

		if (reentrant) {
			thReentrantDLock.get().put(fullPath, new ReentrantDLock(lock));
		}

		return lock;
	}

	/**
	 * Example with maximum 100 and counter 101: the children of fullPath/locks are counted, after
	 * one 2-second retry if the node is missing. More than 100 children throws KDException.
	 * Otherwise the counter is taken as stale, and a warning is logged before it is reset to 0.
	 */
	private void validateLockCount(String fullPath, AtomicInteger currentNum, CuratorFramework client)
			throws Exception {
		if (DLockConfig.isLockMaximumEnable()) {
			if (DLockConfig.getLockMaximum() < currentNum.get()) {
				Stat stat = client.checkExists().forPath(fullPath + "/" + LOCK_PARENT);
				if (stat == null) {
					TimeUnit.SECONDS.sleep(2);
					stat = client.checkExists().forPath(fullPath + "/" + LOCK_PARENT);
				}
				if (stat != null && stat.getNumChildren() > DLockConfig.getLockMaximum()) {
					throw new KDException(BosErrorCode.dlock,
							String.format(
									"Acquire the lock error, the number of locks cannot exceed the maximum.\n Instance=%s, lockKey=%s, maximum=%s",
									Instance.getInstanceId(), fullPath, DLockConfig.getLockMaximum()));
				}
				log.warn(String.format(
						"Something wrong occurred in the lock path :%s, maybe the lock was not close correctly.Resetting concurrent lock count.",
						fullPath));
				resetLockCount(fullPath);
			}
		}
	}

	/**
	 * The increment is atomic by itself; synchronized also orders it with decrement and reset on
	 * this manager.
	 */
	private synchronized void incrementLockCount(AtomicInteger count) {
		count.getAndIncrement();
	}

	/**
	 * Removing the entry at zero keeps idle paths out of the map; a missing entry is ignored.
	 */
	private synchronized void decrementLockCount(String fullPath) {
		AtomicInteger lockCount = keySizeMap.get(fullPath);
		if (lockCount != null) {
			if (lockCount.decrementAndGet() <= 0) {
				keySizeMap.remove(fullPath);
			}
		}
	}

	/**
	 * Sets the count to zero but keeps the entry, which the captured counter objects still
	 * reference.
	 */
	private synchronized void resetLockCount(String fullPath) {
		AtomicInteger lockCount = keySizeMap.get(fullPath);
		if (lockCount != null) {
			lockCount.set(0);
		}
	}

	/**
	 * The three deletes run as one ZooKeeper transaction: children first, then the lock node. If
	 * another waiter or lease remains, or a node is already gone, the transaction fails as a
	 * whole, nothing is deleted, and the error is swallowed.
	 */
	private void tryClear(CuratorFramework client, String fullPath) {
		try {
			client.transaction().forOperations(client.transactionOp().delete()
					.forPath(fullPath + '/' + LOCK_PARENT),
					client.transactionOp().delete()
							.forPath(fullPath + '/' + LEASE_PARENT),
					client.transactionOp().delete().forPath(fullPath));
		} catch (KeeperException.NotEmptyException | KeeperException.NoNodeException e1) {
			DisCardUtil.discard();
		} catch (Exception e) {
			DisCardUtil.discard();
		}
	}

	@Override
	public Map<String, DLockInfo> getAllLockInfo() {
		Map<String, DLockInfo> ret = new HashMap<>();
		try {
			for (CuratorFramework client : zkClient.getClients()) {
				GetChildrenBuilder getChildren = client.getChildren();
				ExistsBuilder checkExists = client.checkExists();
				GetDataBuilder getData = client.getData();

				String path = getFullPath("");
				// getFullPath("") is taken to end in '/', which is cut off before listing the
				// top-level keys.
				path = path.substring(0, path.length() - 1); // strip the trailing '/'
				for (String key : getChildren.forPath(path)) {
					getAllLockInfo(key, ret, getChildren, checkExists, getData);
				}
			}
		} catch (Exception e) {
			// Any failure returns whatever was collected so far.
			DisCardUtil.discard();
		}
		return ret;
	}

	private void getAllLockInfo(String longKey, Map<String, DLockInfo> map, GetChildrenBuilder getChildren,
			ExistsBuilder checkExists, GetDataBuilder getData) {
		// A key with info is recorded, and a lock key with no holders is skipped. Any other key is
		// descended into, with child names appended after '/': "a" with child "b" gives "a/b".
		DLockInfoItem di = getLockInfo(longKey, getChildren, checkExists, getData);
		if (di.info != null) {
			map.put(longKey, di.info);
		} else if (!di.isLockKey) {
			try {
				for (String key : getChildren.forPath(getFullPath(longKey))) {
					String subKey = longKey + '/' + key;
					getAllLockInfo(subKey, map, getChildren, checkExists, getData);
				}
			} catch (Exception e) {
				DisCardUtil.discard();
			}
		}
	}

	@Override
	public DLockInfo getLockInfo(String key) {
		// The same client is looked up three times, once for each builder.
		return getLockInfo(key, zkClient.getBalanceClient(key).getChildren(),
				zkClient.getBalanceClient(key).checkExists(), zkClient.getBalanceClient(key).getData()).info;
	}

	private DLockInfoItem getLockInfo(String key, GetChildrenBuilder getChildren, ExistsBuilder checkExists,
			GetDataBuilder getData) {
		try {
			String value = null;
			long ephemeralOwner = 0;
			long ctime = 0;
			int waitingLocks = 0;

			String leasesPath = getFullPath(key + '/' + LEASE_PARENT);
			Stat leasesStat = checkExists.forPath(leasesPath);
			if (leasesStat == null) {
				return no_lockinfo_without_lockkey;
			}
			if (leasesStat.getNumChildren() <= 0) {
				return no_lockinfo_with_lockkey;
			}

			// 选查找 Mutex 对应的信息
			List<String> lockIds = getChildren.forPath(leasesPath);
			// Lease names are ordered by the text after "-lease-" (7 characters):
			// "x-lease-0000000003" sorts on "0000000003".
			List<String> sortedLockIds = lockIds.stream()
					.sorted(Comparator.comparing(o -> o.substring(o.indexOf("-lease-") + 7)))
					.collect(Collectors.toList());
			for (String lockId : sortedLockIds) {
				String lockIdPath = leasesPath + '/' + lockId;
				// The value is read only from the first lease in that order.
				if (value == null) {
					value = new String(getData.forPath(lockIdPath), "UTF-8");
				}
				Stat idStat = checkExists.forPath(lockIdPath);
				// Owner and ctime come from the earliest-created lease; a ctime of 0 means none
				// has been seen yet.
				if (ctime == 0 || ctime > idStat.getCtime()) {
					ctime = idStat.getCtime();
					ephemeralOwner = idStat.getEphemeralOwner();
				}
			}

			// 找 Waiting 锁信息
			String locksPath = getFullPath(key + '/' + LOCK_PARENT);
			Stat locksStat = checkExists.forPath(locksPath);
			if (locksStat != null) {
				waitingLocks = waitingLocks + locksStat.getNumChildren();
			}

			// The reported path is the manager's root, and the reentrant count is always 0.
			return new DLockInfoItem(
					new DLockInfo(key, getFullPath("" /* current dlock path*/), value,
							ephemeralOwner, ctime, 0 /* reentrant count*/, waitingLocks),
					true /* lock */);
		} catch (Exception e) {
			// ignore
			DisCardUtil.discard();
		}
		return no_lockinfo_without_lockkey;
	}

	@Override
	public void forceUnlock(String... keys) {
		if (keys == null) {
			return;
		}
		try {
			for (String key : keys) {
				CuratorFramework client = zkClient.getBalanceClient(key);
				BackgroundVersionable deletingChildrenIfNeeded = client.delete().guaranteed()
						.deletingChildrenIfNeeded();
				GetChildrenBuilder getChildren = client.getChildren();
				String path = getFullPath(key);
				try {
					if (DLockConfig.useRedisAcquired()) {
						try (JedisClient jedisClient = RedisFactory.getJedisClient(REDIS_URL)) {
							jedisClient.del(path + '/' + LOCK_ACQUIRED);
						}
					} else {
						deletingChildrenIfNeeded
								.forPath(path + '/' + LOCK_ACQUIRED);
					}
				} catch (Exception e1) {
					DisCardUtil.discard();
				}

				try {
					List<String> leasePaths = getChildren
							.forPath(path + '/' + LEASE_PARENT);
					if (!leasePaths.isEmpty()) {
						log.info("unlock path :" + path);
						List<String> sortedList = leasePaths.stream()
								.sorted(Comparator.comparing(o1 -> o1.substring(o1.indexOf("-lease-") + 7)))
								.collect(Collectors.toList());
						String deleteLeasePath = sortedList.get(0);
						deletingChildrenIfNeeded.forPath(path + '/' + LEASE_PARENT + '/' + deleteLeasePath);
					}

					AtomicInteger count = keySizeMap.get(path);
					if (count != null) {
						decrementLockCount(path);
					}
				} catch (KeeperException.NoNodeException e) {
					DisCardUtil.discard();
				}
			}
		} catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}

	@Override
	public void forceClear(String... keys) {
		if (keys == null) {
			return;
		}
		try {
			for (String key : keys) {
				BackgroundVersionable deletingChildrenIfNeeded = zkClient.getBalanceClient(key).delete().guaranteed()
						.deletingChildrenIfNeeded();
				String path = getFullPath(key);
				try {
					log.info("clear lock path :" + path);
					deletingChildrenIfNeeded.forPath(path);
					keySizeMap.remove(path);
					if (DLockConfig.useRedisAcquired()) {
						try (JedisClient jedisClient = RedisFactory.getJedisClient(REDIS_URL)) {
							jedisClient.del(path + '/' + LOCK_ACQUIRED);
						}
					}
				} catch (Exception e) {
					DisCardUtil.discard();
				}
			}
		} catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}
}

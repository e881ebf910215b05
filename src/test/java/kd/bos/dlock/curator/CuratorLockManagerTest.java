/*
 * Runs CuratorLockManager against two in-process ZooKeeper TestingServers, with direct clients
 * that inspect the nodes it writes. The shared manager uses zk1 in performance mode. One test
 * builds its own manager in split mode over both servers, and another builds one in the older root
 * layout. The tests cover exclusion, reentrancy, stable-mode markers, holder info, account ids,
 * force operations, the waiter maximum, splitting and unlock errors. The properties each test sets
 * are cleared afterwards, because the library reads them on every call.
 */
package kd.bos.dlock.curator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.dlock.DLockMode;
import kd.bos.dlock.DLockUtil;
import kd.bos.exception.KDException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;

/** Runs against two curator-test TestingServers; the Redis marker case needs DLockUtil.getRedisUrl(). */
class CuratorLockManagerTest {

	/**
	 * A second server exists only so the split test can check that keys reach both ensembles.
	 */
	private static TestingServer zk1, zk2;
	/**
	 * These clients read nodes directly, independent of the manager under test.
	 */
	private static CuratorFramework zk1Client, zk2Client;
	private static CuratorLockManager manager;
	private static String root;

	@BeforeAll
	static void startServers() throws Exception {
		zk1 = new TestingServer();
		zk2 = new TestingServer();
		zk1Client = client(zk1);
		zk2Client = client(zk2);
		// Must be set before getZKLockRootPath, because the root path is derived from the
		// ZooKeeper URL.
		System.setProperty("DLock.zookeeper", zk1.getConnectString());
		root = DLockUtil.getZKLockRootPath(true);
		manager = new CuratorLockManager(DLockUtil.getZookeeperUrl(), root, DLockMode.performance);
	}

	private static CuratorFramework client(TestingServer server) {
		CuratorFramework client = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
		client.start();
		return client;
	}

	@AfterEach
	void clearProperties() {
		for (String key : new String[] { "dlock.version2", "dlock.acquired.redis", "dlock.lockMaximum.enable",
				"dlock.lockMaximum", "balance.zk.split", "DLock.zookeepers" }) {
			System.clearProperty(key);
		}
		RequestContext.setAccountId(null);
	}

	@AfterAll
	static void stopServers() throws Exception {
		zk1Client.close();
		zk2Client.close();
		zk1.close();
		zk2.close();
	}

	private static String fullPath(String key) {
		return DLockUtil.getFullPath(root, key);
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 s in all, then asserts once more. A condition that
	 * never holds fails the test instead of hanging it.
	 */
	private static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.get(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.get());
	}

	@Test
	void secondLockWaitsUntilFirstUnlocks() throws Exception {
		DLock first = manager.createLock("z1", "first", false);
		DLock second = manager.createLock("z1", "second", false);
		first.lock();
		// The holder is another lock object on the same thread, so both the immediate and the 300
		// ms try are expected to fail.
		assertFalse(second.tryLock());
		assertFalse(second.tryLock(300));
		first.unlock();
		assertTrue(second.tryLock(2000));
		second.close();
		// After the last holder closes, the key's node itself is expected to be gone, not just its
		// lease.
		assertNull(zk1Client.checkExists().forPath(fullPath("z1")));
	}

	@Test
	void reentrantLockNestsOnOneThread() {
		DLock outer = manager.createLock("z2", "outer", true);
		outer.lock();
		// While held, a reentrant createLock on the same thread returns the same object. The new
		// desc "inner" is not used.
		assertSame(outer, manager.createLock("z2", "inner", true));
		assertTrue(outer.tryLock(10));
		// lock plus tryLock make two holds. One unlock leaves the key held, which is why "other"
		// still fails.
		outer.unlock();
		DLock other = manager.createLock("z2", "other", false);
		assertFalse(other.tryLock());
		outer.unlock();
		outer.lock();
		assertFalse(other.tryLock());
		outer.unlock();
		// Once every hold is released, the thread's cached lock is dropped and a new object comes
		// back.
		assertNotSame(outer, manager.createLock("z2", "next", true));
		assertTrue(other.tryLock());
		other.unlock();
	}

	@Test
	void stableModeKeepsAcquiredMarkerInZooKeeperOrRedis() throws Exception {
		DLock fast = manager.createLock("z3", "fast", false);
		fast.lock();
		// Performance mode holds only the lease, so no "acquired" node exists.
		assertNull(zk1Client.checkExists().forPath(fullPath("z3") + "/acquired"));
		fast.unlock();

		DLock stable = manager.createLock("z3", "stable", false).stableMode();
		stable.lock();
		// stableMode() adds the persistent "acquired" node, which carries the desc as UTF-8 data.
		assertEquals("stable", new String(zk1Client.getData().forPath(fullPath("z3") + "/acquired"), "UTF-8"));
		stable.unlock();
		assertNull(zk1Client.checkExists().forPath(fullPath("z3")));

		// a marker left by a holder that died keeps the key held
		zk1Client.create().creatingParentsIfNeeded().forPath(fullPath("z3") + "/acquired");
		// The marker is created by hand as if by a dead holder. InterProcessMutexStability gets
		// the lease but keeps polling the marker every 100 ms, then gives the lease back at the
		// 300 ms deadline.
		assertFalse(stable.tryLock(300));
		// forceUnlock removes the stale marker, so the next try can create its own.
		manager.forceUnlock("z3");
		assertTrue(stable.tryLock(2000));
		stable.unlock();

		// With this property set, the marker is expected as a Redis key with the same path, and
		// not in ZooKeeper.
		System.setProperty("dlock.acquired.redis", "true");
		try (Jedis jedis = new Jedis(HostAndPort.from(InterProcessMutexStability.REDIS_URL))) {
			stable.lock();
			assertEquals("stable", jedis.get(fullPath("z3") + "/acquired"));
			assertNull(zk1Client.checkExists().forPath(fullPath("z3") + "/acquired"));
			stable.unlock();
			assertFalse(jedis.exists(fullPath("z3") + "/acquired"));
		}
	}

	@Test
	void lockInfoShowsHolderAndWaiters() throws Exception {
		DLock holder = manager.createLock("z4/a", "holder", false);
		holder.lock();
		CompletableFuture<Boolean> waiter = CompletableFuture
				.supplyAsync(() -> manager.createLock("z4/a", "waiter", false).tryLock(10_000));
		// Holder info is read only after the waiter's queue node shows up as one waiting lock.
		waitFor(() -> manager.getLockInfo("z4/a").getWaitingLocks() == 1);
		DLockInfo info = manager.getLockInfo("z4/a");
		// The desc comes from the holder's lease node data.
		assertEquals("holder", info.getDesc());
		assertTrue(info.getOwner() != 0 && info.getCreateTime() > 0);
		// getAllLockInfo is keyed by the lock key as given, here "z4/a" with no leading slash.
		assertEquals("holder", manager.getAllLockInfo().get("z4/a").getDesc());
		holder.unlock();
		assertTrue(waiter.get());
		// The waiter now holds the key and never unlocks, so the info is still present and
		// forceClear cleans up.
		assertNotNull(manager.getLockInfo("z4/a"));
		manager.forceClear("z4");
	}

	@Test
	void lockAccountIdsInBothRootLayouts() {
		RequestContext.setAccountId("acc-v2");
		DLock v2 = manager.createLock("z5", "v2", false);
		v2.lock();
		// With the version-2 root, the ids returned include the current request's account.
		assertTrue(Arrays.asList(v2.getLockAccountIds()).contains("acc-v2"));
		v2.unlock();

		// The older layout is chosen with the property and the false root path. The test expects
		// exactly the one current account back.
		System.setProperty("dlock.version2", "false");
		RequestContext.setAccountId("acc-v1");
		CuratorLockManager older = new CuratorLockManager(zk1.getConnectString(), DLockUtil.getZKLockRootPath(false),
				DLockMode.performance);
		DLock v1 = older.createLock("z5", "v1", false);
		v1.lock();
		assertArrayEquals(new String[] { "acc-v1" }, v1.getLockAccountIds());
		v1.unlock();
	}

	@Test
	void forceUnlockFreesTheKeyAndForceClearRemovesIt() throws Exception {
		// The holder is never unlocked. forceUnlock alone must free a stable-mode key for another
		// lock.
		DLock holder = manager.createLock("z6", "holder", false).stableMode();
		holder.lock();
		manager.forceUnlock("z6");
		DLock taker = manager.createLock("z6", "taker", false).stableMode();
		assertTrue(taker.tryLock(2000));
		manager.forceClear("z6");
		// forceClear removes the key node, and getLockInfo then returns null.
		assertNull(zk1Client.checkExists().forPath(fullPath("z6")));
		assertNull(manager.getLockInfo("z6"));
	}

	@Test
	void lockMaximumRefusesTooManyWaiters() throws Exception {
		// The maximum is set to 1, while two waiters will be queued.
		System.setProperty("dlock.lockMaximum.enable", "true");
		System.setProperty("dlock.lockMaximum", "1");
		DLock holder = manager.createLock("z7", "holder", false);
		holder.lock();
		List<CompletableFuture<Boolean>> waiters = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			DLock waiter = manager.createLock("z7", "waiter", false);
			waiters.add(CompletableFuture.supplyAsync(() -> {
				boolean got = waiter.tryLock(10_000);
				waiter.unlock();
				return got;
			}));
		}
		// Waits until both waiters are queued behind the holder.
		waitFor(() -> manager.getLockInfo("z7").getWaitingLocks() == 2);
		manager.createLock("z7", "one", false);
		DLock tooMany = manager.createLock("z7", "two", false);
		// With two waiting and the maximum at 1, the test expects lock() on another lock for the
		// key to throw KDException.
		assertThrows(KDException.class, tooMany::lock);
		holder.unlock();
		for (CompletableFuture<Boolean> waiter : waiters) {
			// Each waiter gets the key in turn after the holder unlocks, because each one unlocks
			// after its try.
			assertTrue(waiter.get());
		}
	}

	@Test
	void splitSendsKeysToEveryEnsemble() throws Exception {
		// With split on, the connect string names both servers separated by ';'.
		// ZookeeperClientSplit starts one client for each.
		System.setProperty("balance.zk.split", "true");
		System.setProperty("DLock.zookeepers", zk1.getConnectString() + ";" + zk2.getConnectString());
		CuratorLockManager split = new CuratorLockManager(DLockUtil.getZookeeperUrl(), root, DLockMode.performance);
		List<DLock> locks = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			DLock lock = split.createLock("split" + i, "s" + i, false);
			lock.lock();
			locks.add(lock);
		}
		// The full path of an empty key, minus its trailing slash, is the account node that holds
		// the lock nodes. Its children are counted on each server directly.
		String account = DLockUtil.getFullPath(root, "").replaceAll("/$", "");
		int onFirst = zk1Client.getChildren().forPath(account).size();
		int onSecond = zk2Client.getChildren().forPath(account).size();
		// Each key goes to one ensemble by floorMod(hashCode, 2), and the eight keys are expected
		// to reach both.
		assertTrue(onFirst > 0 && onSecond > 0);
		// getAllLockInfo is expected to collect the keys from every ensemble, not just the first.
		assertEquals(8, split.getAllLockInfo().keySet().stream().filter(k -> k.startsWith("split")).count());
		locks.forEach(DLock::unlock);
	}

	@Test
	void unlockErrors() {
		// Unlocking a non-reentrant lock that was never taken is expected not to throw.
		manager.createLock("z8", "never", false).unlock();

		DLock reentrant = manager.createLock("z8", "held", true);
		reentrant.lock();
		// An unlock from another thread must fail, because holds of a reentrant lock belong to the
		// locking thread.
		CompletableFuture<Void> elsewhere = CompletableFuture.runAsync(reentrant::unlock);
		Exception e = assertThrows(Exception.class, elsewhere::join);
		// join wraps the failure in a CompletionException, so the message is read from its cause.
		assertEquals("The reentrant lock is not held by this thread.", e.getCause().getMessage());
		reentrant.unlock();
	}
}

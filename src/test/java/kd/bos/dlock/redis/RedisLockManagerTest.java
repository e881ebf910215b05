/*
 * Tests RedisLockManager and RedisLocker against a live Redis server, inspecting the lock hash
 * with a plain Jedis connection. The areas covered are exclusion, expiry renewal, reentrancy,
 * interrupt handling, takeover from dead instances, holder info, and force operations. JUnit makes
 * a new instance per test, so each test gets its own manager and connection, and tearDown closes
 * the connection.
 */
package kd.bos.dlock.redis;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.dlock.DLockUtil;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.HostAndPort;

/** Needs a Redis server at DLockUtil.getRedisUrl() (localhost:6379 by default). */
class RedisLockManagerTest {

	/**
	 * Read at construction, so the root path uses no account, as RequestContext is cleared after
	 * each test.
	 */
	private final String url = DLockUtil.getRedisUrl();
	private final String root = DLockUtil.getRedisLockRootPath(true);
	private final RedisLockManager manager = new RedisLockManager(url, root);
	private final Jedis jedis = new Jedis(HostAndPort.from(url));

	@AfterEach
	void tearDown() {
		System.clearProperty("dlock.aliveInstances");
		RequestContext.setAccountId(null);
		jedis.close();
	}

	private String fullKey(String key) {
		return DLockUtil.getFullPath(root, key);
	}

	private static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.get(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.get());
	}

	@Test
	void secondLockerWaitsUntilFirstUnlocks() {
		DLock first = manager.createLock("r1", "first", false);
		DLock second = manager.createLock("r1", "second", false);
		first.lock();
		assertFalse(second.tryLock());
		assertFalse(second.tryLock(300));
		first.unlock();
		assertTrue(second.tryLock(2000));
		second.close();
		// Closing the only holder deletes the key, so getLockInfo returns null.
		assertNull(manager.getLockInfo("r1"));
	}

	@Test
	void heldLockIsRenewedAndExpiresNoSoonerThan30s() throws InterruptedException {
		Supplier<JedisClient> clients = () -> RedisFactory.getJedisClient(url);
		RedisLocker locker = new RedisLocker(clients, clients, "r2", "renewed", root, 1000);
		locker.lock();
		try {
			// Right after lock the key's pttl is above 20 s, whatever the last constructor
			// argument is.
			assertTrue(jedis.pttl(fullKey("r2")) > 20_000);
			// At 2000 ms the pttl is below half the expire time, so RedisLockKeeper's check, which
			// runs about every second, calls touchExpire. That pushes the pttl back above 20 s
			// within waitFor's roughly 5 s.
			jedis.pexpire(fullKey("r2"), 2000);
			waitFor(() -> jedis.pttl(fullKey("r2")) > 20_000);
		} finally {
			locker.unlock();
		}
	}

	@Test
	void reentrantLockNestsAndATimedOutTryIsNotHeld() {
		DLock outer = manager.createLock("r3", "outer", true);
		outer.lock();
		assertSame(outer, manager.createLock("r3", "inner", true));
		// A successful tryLock on the held reentrant lock adds a second hold.
		assertTrue(outer.tryLock());
		outer.unlock();
		DLock other = manager.createLock("r3", "other", false);
		assertFalse(other.tryLock());
		// The second unlock drops the count to 0 and releases Redis, so "other" gets the key.
		outer.unlock();
		assertTrue(other.tryLock());

		DLock again = manager.createLock("r3", "again", true);
		assertNotSame(outer, again);
		// Failed tries must leave no hold behind; the final null check depends on that.
		assertFalse(again.tryLock());
		assertFalse(again.tryLock());
		Thread.currentThread().interrupt();
		// With the interrupt flag set, a timed try throws a RuntimeException.
		assertThrows(RuntimeException.class, () -> again.tryLock(300));
		// Clears the flag so that later calls on this test thread behave normally.
		Thread.interrupted();
		assertFalse(again.tryLock());
		other.unlock();
		assertTrue(again.tryLock());
		again.unlock();
		// After the only hold is released, the key is deleted.
		assertNull(manager.getLockInfo("r3"));
	}

	@Test
	void lockOfDeadInstanceIsTakenOverButNotOfLiveOne() {
		System.setProperty("dlock.aliveInstances", "live-1");
		// The desc field is "instance#host#thread#desc". Its first part is checked against the
		// live instance list, where "live-1" appears.
		jedis.hset(fullKey("r4"), "desc", "live-1#host#thread#held");
		DLock lock = manager.createLock("r4", "taker", false);
		assertFalse(lock.tryLock(300));

		jedis.hset(fullKey("r4"), "desc", "dead-1#host#thread#held");
		// "dead-1" is not listed as alive, so the lock is taken over within the 2 s.
		assertTrue(lock.tryLock(2000));
		// Taking over rewrites the desc with the new holder's own desc at the end.
		assertTrue(manager.getLockInfo("r4").getDesc().endsWith("#taker"));
		lock.unlock();
		assertNull(manager.getLockInfo("r4"));
	}

	@Test
	void lockInfoAndForce() throws Exception {
		RequestContext.setAccountId("acc-r");
		DLock holder = manager.createLock("r5", "holder", false);
		holder.lock();
		DLockInfo info = manager.getLockInfo("r5");
		assertTrue(info.getDesc().endsWith("#holder"));
		// The owner is the holding thread's id.
		assertEquals(Thread.currentThread().getId(), info.getOwner());
		assertTrue(info.getCreateTime() > 0);
		// The Redis manager keys getAllLockInfo with a leading slash ("/r5"), unlike the Curator
		// one.
		assertTrue(manager.getAllLockInfo().containsKey("/r5"));
		assertTrue(Arrays.asList(holder.getLockAccountIds()).contains("acc-r"));

		// The holder never unlocks. forceUnlock alone lets the taker in.
		manager.forceUnlock("r5");
		DLock taker = manager.createLock("r5", "taker", false);
		assertTrue(taker.tryLock());

		CompletableFuture<Boolean> waiter = CompletableFuture.supplyAsync(() -> {
			// RequestContext is per thread, so the waiter sets the account itself. Without it, its
			// key would fall under NOACCOUNT, not this key.
			RequestContext.setAccountId("acc-r");
			return manager.createLock("r5", "waiter", false).tryLock(5000);
		});
		waitFor(() -> manager.getLockInfo("r5").getWaitingLocks() == 1);
		// Adds a waiting count that will never drop, so forceClear must finish within 5 s even so.
		jedis.hincrBy(fullKey("r5"), "waitingLocks", 1); // left by a waiter that died
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			RequestContext.setAccountId("acc-r");
			manager.forceClear("r5");
		});
		assertNull(manager.getLockInfo("r5"));
		// The waiter still gets the cleared key before its 5 s try ends.
		assertTrue(waiter.get());
	}
}

/*
 * Tests DLockUtil's static helpers by setting JVM system properties and the request account, then
 * checking the strings it returns. The areas covered are URL masking, lock path layout, server
 * address selection and instance liveness. Because system properties are global, every test relies
 * on the cleanup after each test.
 */
package kd.bos.dlock;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DLockUtilTest {

	/**
	 * System properties are JVM-wide and RequestContext is per thread. Clearing both stops one
	 * test's settings from leaking into the next.
	 */
	@AfterEach
	void clearProperties() {
		for (String key : new String[] { "dlock.log.mask.sensitive.enable", "dlock.log.mask.sensitive.keys",
				"balance.zk.split", "balance.redis.split", "DLock.zookeeper", "DLock.zookeepers", "configUrl",
				"DLock.redis", "DLock.redises", "redis.serversForCache", "dlock.aliveInstances" }) {
			System.clearProperty(key);
		}
		RequestContext.setAccountId(null);
	}

	@Test
	void masksSensitiveQueryParameters() {
		// With no settings, the values of userPwd and accessToken become "***". id and the
		// valueless "flag" are kept as they are.
		assertEquals("/k?userPwd=***&id=1&flag&accessToken=***",
				DLockUtil.maskSensitiveParams("/k?userPwd=x&id=1&flag&accessToken=y"));
		assertEquals("?password=x", DLockUtil.maskSensitiveParams("?password=x"));

		// "id, SessionKey" matches the parameters "id" and "sessionkey", so the listed names are
		// trimmed and compared without regard to case.
		System.setProperty("dlock.log.mask.sensitive.keys", "id, SessionKey");
		assertEquals("/k?id=***&name=a&sessionkey=***", DLockUtil.maskSensitiveParams("/k?id=1&name=a&sessionkey=2"));

		// With masking disabled, the input is returned unchanged.
		System.setProperty("dlock.log.mask.sensitive.enable", "false");
		assertEquals("/k?pwd=1", DLockUtil.maskSensitiveParams("/k?pwd=1"));
	}

	@Test
	void pathsFollowTheRequestAccount() {
		// With no request account, the segment NOACCOUNT is used. Slashes around the root and the
		// key collapse into one, giving "/lock/NOACCOUNT/k".
		assertEquals("/lock/NOACCOUNT/k", DLockUtil.getFullPath("/lock/", "/k"));
		RequestContext.setAccountId("A1");
		assertEquals("/lock/A1", DLockUtil.getPathPrefix("/lock/"));
		assertEquals("/lock/A1/k", DLockUtil.getFullPath("/lock/", "/k"));

		// The ZooKeeper root path comes from the path part of this URL, "/zkroot". The query is
		// dropped, and "default" matches CrossCluster's cluster name when none is set. true gives
		// the ".../runtime/dlock/" layout and false gives "__dlock__". The Redis roots have
		// neither the URL root nor "runtime".
		System.setProperty("DLock.zookeeper", "127.0.0.1:2181/zkroot?x=1");
		assertEquals("/zkroot/default/runtime/dlock/", DLockUtil.getZKLockRootPath(true));
		assertEquals("/zkroot/default/runtime/__dlock__", DLockUtil.getZKLockRootPath(false));
		assertEquals("/default/dlock/", DLockUtil.getRedisLockRootPath(true));
		assertEquals("/default/__dlock__", DLockUtil.getRedisLockRootPath(false));
	}

	@Test
	void serverAddressesBySplitThenFallbacks() {
		// With nothing set, the defaults are localhost:2181 and localhost:6379.
		assertEquals("localhost:2181", DLockUtil.getZookeeperUrl());
		assertEquals("localhost:6379", DLockUtil.getRedisUrl());
		System.setProperty("configUrl", "zk-config:2181");
		System.setProperty("redis.serversForCache", "cache:6379");
		System.setProperty("DLock.zookeepers", "zk1:2181;zk2:2181");
		System.setProperty("DLock.redises", "r1:6379;r2:6379");
		// With split off, the ';' lists in DLock.zookeepers and DLock.redises are ignored, and
		// configUrl and redis.serversForCache are used.
		assertEquals("zk-config:2181", DLockUtil.getZookeeperUrl());
		assertEquals("cache:6379", DLockUtil.getRedisUrl());

		// With split on, the ';' lists are returned whole, to be divided per server later.
		System.setProperty("balance.zk.split", "true");
		System.setProperty("balance.redis.split", "true");
		assertEquals("zk1:2181;zk2:2181", DLockUtil.getZookeeperUrl());
		assertEquals("r1:6379;r2:6379", DLockUtil.getRedisUrl());
	}

	@Test
	void instancesComeFromTheMonitoringService() {
		// The current instance counts as alive without being listed. "other-1" comes from the
		// property, so the list holds 2 entries and "dead-1" counts as dead.
		System.setProperty("dlock.aliveInstances", "other-1");
		assertTrue(DLockUtil.isInstanceAlive(Instance.getInstanceId()));
		assertTrue(DLockUtil.isInstanceAlive("other-1"));
		assertFalse(DLockUtil.isInstanceAlive("dead-1"));
		assertEquals(2, DLockUtil.getInstanceList().size());
	}
}

package kd.bos.dlock.curator;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kd.bos.dlock.DLockUtil;
import kd.bos.dlock.config.DLockConfig;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;

/**
 * The lease of {@link InterProcessMutexPerformance} plus an "acquired" marker: the persistent
 * node fullPath/acquired, or a Redis key of that name when DLockConfig.useRedisAcquired(). A
 * marker left by a holder that died keeps the key held until it is removed (forceUnlock does).
 */
public class InterProcessMutexStability extends InterProcessMutexPerformance {

	public static final String REDIS_URL = DLockUtil.getRedisUrl();

	private static final long MARKER_POLL_MILLIS = 100;

	private final CuratorFramework client;
	private final String markerPath;
	private final String lockDesc;
	private final boolean redisMarker = DLockConfig.useRedisAcquired();

	public InterProcessMutexStability(CuratorFramework client, String fullPath, String lockDesc) {
		super(client, fullPath, lockDesc);
		this.client = client;
		this.markerPath = fullPath + "/acquired";
		this.lockDesc = Objects.toString(lockDesc, "");
	}

	@Override
	public void acquire() throws Exception {
		super.acquire();
		awaitMarker(false, 0);
	}

	@Override
	public boolean acquire(long time, TimeUnit unit) throws Exception {
		long deadline = System.nanoTime() + unit.toNanos(time);
		return super.acquire(time, unit) && awaitMarker(true, deadline);
	}

	/** Creates the marker once the one left before is gone; gives the lease back on failure. */
	private boolean awaitMarker(boolean timed, long deadline) throws Exception {
		try {
			while (!createMarker()) {
				if (timed && System.nanoTime() - deadline >= 0) {
					super.release();
					return false;
				}
				Thread.sleep(MARKER_POLL_MILLIS);
			}
			return true;
		} catch (Exception e) {
			super.release();
			throw e;
		}
	}

	private boolean createMarker() throws Exception {
		if (redisMarker) {
			try (JedisClient jedis = RedisFactory.getJedisClient(REDIS_URL)) {
				return jedis.setnx(markerPath, lockDesc) == 1;
			}
		}
		try {
			client.create().forPath(markerPath, lockDesc.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (KeeperException.NodeExistsException e) {
			return false;
		}
	}

	@Override
	public void release() throws Exception {
		try {
			if (redisMarker) {
				try (JedisClient jedis = RedisFactory.getJedisClient(REDIS_URL)) {
					jedis.del(markerPath);
				}
			} else {
				client.delete().guaranteed().forPath(markerPath);
			}
		} catch (KeeperException.NoNodeException e) {
			// already removed by forceUnlock
		} finally {
			super.release();
		}
	}
}

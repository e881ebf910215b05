/*
 * Builds the lock paths, connection addresses and log-safe strings used by the distributed lock
 * code. Lock paths are prefixed with the current account id, which is read by reflection from the
 * request context. The ZooKeeper and Redis roots embed the cross-cluster name, and useVersion2
 * picks a "/dlock/" or "/__dlock__" root. Addresses come from system properties, then a shared
 * setting, then a localhost default.
 */
package kd.bos.dlock;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dlock.config.BalanceConfig;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DLockUtil {

	private static final Logger log = LoggerFactory.getLogger(DLockUtil.class);

	/**
	 * Resolved once in the static block: get is invoked statically, and getAccountIdMethod is then
	 * invoked on its result.
	 */
	private static Method getRequestContextMethod;

	private static Method getAccountIdMethod;

	private static String hostAddress;

	private static final String MASK_SENSITIVE_ENABLE = "dlock.log.mask.sensitive.enable";

	private static final String MASK_SENSITIVE_KEYS = "dlock.log.mask.sensitive.keys";

	private static final String[] SENSITIVE_KEYS;

	static {
		// If the context class or its methods cannot be found, class initialization fails and no
		// member of this class is usable.
		try {
			Class<?> cls = Class.forName("kd.bos.context.RequestContext");
			getRequestContextMethod = cls.getMethod("get");
			getAccountIdMethod = cls.getMethod("getAccountId");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		try {
			// If the local address lookup throws, the instance id is used instead; either value
			// stays fixed for the life of the class.
			hostAddress = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			hostAddress = Instance.getInstanceId();
		}

		// path参数的key默认脱敏
		SENSITIVE_KEYS = new String[] { "password", "pwd", "secret", "token", "credential" };
	}

	/**
	 * Returns "NOACCOUNT" when there is no context, when the account id is null, or on any
	 * reflective failure.
	 */
	private static String getAccountId() {
		try {
			Object rc = getRequestContextMethod.invoke(null);
			if (rc == null || getAccountIdMethod.invoke(rc) == null)
				return "NOACCOUNT";
			else
				return (String) getAccountIdMethod.invoke(rc);
		} catch (Exception e) {
			return "NOACCOUNT";
		}
	}

	/**
	 * Because the test is indexOf('?') > 0, a path that starts with '?' is never masked; the
	 * switch is on unless the property is set to something other than "true".
	 */
	public static boolean maskSensitiveEnabled(String path) {
		// 链接参数存在且功能开关开放，才脱敏
		return path.indexOf('?') > 0
				&& Boolean.parseBoolean(System.getProperty(MASK_SENSITIVE_ENABLE, "true"));
	}

	/**
	 * The property is read on every call. For example, "apiKey, Token" yields the five defaults
	 * plus "apikey", with "token" dropped as a duplicate.
	 */
	public static String[] maskSensitiveKey() {
		String keyConfig = System.getProperty(MASK_SENSITIVE_KEYS);
		if (StringUtils.isNotEmpty(keyConfig)) {
			// 附加敏感词
			String[] split = keyConfig.split(",");
			// Defaults come first, and duplicates are removed. Extra keys are trimmed and
			// lowercased, as they are matched against lowercased names.
			return Stream.concat(Arrays.stream(SENSITIVE_KEYS),
					Arrays.stream(split).map(key -> key.trim().toLowerCase())).distinct()
					.toArray(String[]::new);
		} else {
			// 默认敏感词
			return SENSITIVE_KEYS;
		}
	}

	public static String maskSensitiveParams(String path) {
		if (path == null) {
			return null;
		}

		if (!maskSensitiveEnabled(path)) {
			return path;
		}

		int queryIndex = path.indexOf('?');
		if (queryIndex < 0) {
			return path;
		}

		String basePath = path.substring(0, queryIndex);
		String queryString = path.substring(queryIndex + 1);

		StringBuilder masked = new StringBuilder(basePath).append('?');
		// For example, "/a?user=x&pwd=1&flag" becomes "/a?user=x&pwd=***&flag". Pairs with no '='
		// or with '=' first are copied unchanged.
		String[] pairs = queryString.split("&");

		for (int i = 0; i < pairs.length; i++) {
			if (i > 0) {
				masked.append('&');
			}

			int eqIndex = pairs[i].indexOf('=');
			if (eqIndex > 0) {
				String key = pairs[i].substring(0, eqIndex);
				if (isSensitiveKey(key)) {
					masked.append(key).append("=***");
				} else {
					masked.append(pairs[i]);
				}
			} else {
				masked.append(pairs[i]);
			}
		}

		return masked.toString();
	}

	/**
	 * Matching is by lowercase substring, so "userPassword" counts as sensitive because it
	 * contains "password". The key list is rebuilt for every key checked.
	 */
	private static boolean isSensitiveKey(String key) {
		String lowerKey = key.toLowerCase();

		for (String sensitive : maskSensitiveKey()) {
			if (lowerKey.contains(sensitive)) {
				return true;
			}
		}

		return false;
	}

	public static String getPathPrefix(String prefix) {
		return prefix + getAccountId();
	}

	public static String getFullPath(String prefix, String lockPath) {
		// For example, prefix "/lock/" with account "100" and lockPath "/a" gives "/lock/100//a",
		// which is collapsed to "/lock/100/a".
		return (getPathPrefix(prefix) + '/' + lockPath).replaceAll("//", "/");
	}

	public static String getZKLockRootPath(boolean useVersion2) {
		if (useVersion2)
			return ZKFactory.getZkRootPath(getZookeeperUrl()) + CrossCluster.getClusterNameForPath() + "/runtime"
					+ "/dlock/";
		else
			return ZKFactory.getZkRootPath(getZookeeperUrl()) + CrossCluster.getClusterNameForPath() + "/runtime"
					+ "/__dlock__";
	}

	public static String getRedisLockRootPath(boolean useVersion2) {
		if (useVersion2)
			return "/" + CrossCluster.getClusterNameForPath() + "/dlock/";
		else
			return "/" + CrossCluster.getClusterNameForPath() + "/__dlock__";
	}

	/**
	 * The split flag selects the plural property name. A blank value falls back to configUrl, and
	 * only a null configUrl leads to the localhost default.
	 */
	public static String getZookeeperUrl() {
		String zookeeper;
		if (BalanceConfig.get().isZkSplit()) {
			zookeeper = System.getProperty("DLock.zookeepers");
		} else {
			zookeeper = System.getProperty("DLock.zookeeper");
		}
		if (zookeeper == null || zookeeper.trim().length() == 0) {
			zookeeper = System.getProperty("configUrl");
			if (zookeeper == null) {
				zookeeper = "localhost:2181";
				log.warn("Unconfigured key: " + "DLock.zookeeper" + "use default： " + zookeeper);
			}
		}
		return zookeeper;
	}

	/**
	 * Works like getZookeeperUrl: the split flag picks the property name, a blank value falls back
	 * to the cache servers, and a null there gives the localhost default.
	 */
	public static String getRedisUrl() {
		String url;
		if (BalanceConfig.get().isRedisSplit()) {
			url = System.getProperty("DLock.redises");
		} else {
			url = System.getProperty("DLock.redis");
		}
		if (url == null || url.trim().length() == 0) {
			url = System.getProperty("redis.serversForCache");
			if (url == null) {
				url = "localhost:6379";
				log.warn("Unconfigured key: " + "redis.serversForCache" + "use default： " + url);
			}
		}
		return url;
	}

	public static String getHostAddress() {
		return hostAddress;
	}

	/**
	 * Resolved on the first call to isInstanceAlive and reused afterwards.
	 */
	private static Method isInstanceAliveMethod = null;

	public static boolean isInstanceAlive(String instanceId) throws KDException {
		try {
			if (isInstanceAliveMethod == null) {
				Method m = Class.forName("kd.bos.monitor.service.LivingServiceUtils").getMethod("isInstanceAlive",
						String.class);
				m.setAccessible(true);
				isInstanceAliveMethod = m;
			}
			// Invoked statically. A failed lookup, a thrown exception or a null result that cannot
			// be unboxed is rethrown as a KDException with the dlock code.
			return (Boolean) isInstanceAliveMethod.invoke(null, instanceId);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		}
	}

	public static List<String> getInstanceList() throws KDException {
		try {
			// Unlike the liveness method, this method is looked up again on every call and is
			// given the cluster name used in paths.
			Class<?> eyeUtilsClazz = Class.forName("kd.bos.eye.service.EyeServerService");
			Method m = eyeUtilsClazz.getMethod("getAllInstanceNodesForCrossCluster", String.class);
			@SuppressWarnings("unchecked")
			List<String> instances = (List<String>) m.invoke(eyeUtilsClazz, CrossCluster.getClusterNameForPath());
			return instances;
		} catch (Exception e) {
			throw new KDException(BosErrorCode.dlock, e.getMessage(), e);
		}
	}
}

/*
 * Each method reads a JVM system property on every call, so a change takes effect without a
 * restart.
 */
package kd.bos.dlock.config;

/**
 * Lock settings, read from system properties on every call.
 */
public class DLockConfig {

	/**
	 * Unlike the other flags, this one defaults to true when the property is unset.
	 */
	public static boolean isdLockVersion2() {
		return Boolean.parseBoolean(System.getProperty("dlock.version2", "true"));
	}

	public static boolean isLockMaximumEnable() {
		return Boolean.getBoolean("dlock.lockMaximum.enable");
	}

	public static int getLockMaximum() {
		// Returns 1000 when "dlock.lockMaximum" is unset or is not a valid integer.
		return Integer.getInteger("dlock.lockMaximum", 1000);
	}

	public static boolean useRedisAcquired() {
		return Boolean.getBoolean("dlock.acquired.redis");
	}
}

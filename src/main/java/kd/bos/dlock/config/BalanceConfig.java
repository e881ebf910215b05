package kd.bos.dlock.config;

/**
 * Whether locks are split over several ZooKeeper ensembles or Redis servers, read from system
 * properties on every call.
 */
public class BalanceConfig {

	private static final BalanceConfig instance = new BalanceConfig();

	public static BalanceConfig get() {
		return instance;
	}

	public boolean isZkSplit() {
		return Boolean.getBoolean("balance.zk.split");
	}

	public boolean isRedisSplit() {
		return Boolean.getBoolean("balance.redis.split");
	}
}

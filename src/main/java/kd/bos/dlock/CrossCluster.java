package kd.bos.dlock;

public class CrossCluster {

	/**
	 * The cluster name that lock paths start with: system property "clusterName", default
	 * "default".
	 */
	public static String getClusterNameForPath() {
		return System.getProperty("clusterName", "default");
	}
}

/* Stand-in for the platform's ZooKeeper factory: only the root path of a ZooKeeper URL. */
package kd.bos.zk;

public class ZKFactory {

	/**
	 * The root path after the hosts of a URL such as "host:2181/root?k=v" (ensembles split by ';'
	 * use the first one's), ending with '/'; "/" when there is none.
	 */
	public static String getZkRootPath(String url) {
		String ensemble = url.split("[;?]")[0];
		int i = ensemble.indexOf('/');
		if (i < 0) {
			return "/";
		}
		String root = ensemble.substring(i);
		return root.endsWith("/") ? root : root + '/';
	}
}

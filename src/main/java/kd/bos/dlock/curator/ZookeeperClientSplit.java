package kd.bos.dlock.curator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dlock.config.BalanceConfig;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * One started client per ZooKeeper ensemble. With BalanceConfig's zk split on, the connect
 * string names several ensembles split by ';', such as "h1:2181,h2:2181;h3:2181", and each lock
 * key goes to one of them. A root path or parameters after the hosts ("host:2181/root?k=v") are
 * left out of the connection: the lock paths carry the root already.
 */
public class ZookeeperClientSplit {

	private final List<CuratorFramework> clients = new ArrayList<>();

	public ZookeeperClientSplit(String connectString) {
		String[] ensembles = BalanceConfig.get().isZkSplit() ? connectString.split(";")
				: new String[] { connectString };
		for (String ensemble : ensembles) {
			String hosts = ensemble.trim().split("[/?]")[0];
			CuratorFramework client = CuratorFrameworkFactory.newClient(hosts, new ExponentialBackoffRetry(1000, 3));
			client.start();
			clients.add(client);
		}
	}

	/** The client of the lock key's ensemble: always the same one for the same key. */
	public CuratorFramework getBalanceClient(String lockPath) {
		String key = lockPath.trim().replaceAll("^/+", "");
		return clients.get(Math.floorMod(key.hashCode(), clients.size()));
	}

	public List<CuratorFramework> getClients() {
		return clients;
	}
}

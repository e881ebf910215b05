/* Plain stand-in for the platform's monitoring service: the alive instances are the instance list. */
package kd.bos.eye.service;

import java.util.List;

import kd.bos.monitor.service.LivingServiceUtils;

public class EyeServerService {

	public static List<String> getAllInstanceNodesForCrossCluster(String clusterName) {
		return LivingServiceUtils.aliveInstances();
	}
}

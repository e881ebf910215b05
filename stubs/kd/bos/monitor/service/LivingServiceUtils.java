/*
 * Plain stand-in for the platform's monitoring service: this instance and the ids listed,
 * comma-separated, in system property "dlock.aliveInstances" are alive.
 */
package kd.bos.monitor.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.instance.Instance;

public class LivingServiceUtils {

	public static List<String> aliveInstances() {
		List<String> ids = new ArrayList<>();
		ids.add(Instance.getInstanceId());
		String listed = System.getProperty("dlock.aliveInstances", "");
		if (!listed.isEmpty()) {
			ids.addAll(Arrays.asList(listed.split(",")));
		}
		return ids;
	}

	public static boolean isInstanceAlive(String instanceId) {
		return aliveInstances().contains(instanceId);
	}
}

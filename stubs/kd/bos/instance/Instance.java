/* Stand-in for the platform's instance registry: this JVM's instance id. */
package kd.bos.instance;

import java.util.UUID;

public class Instance {

	private static final String DEFAULT_ID = "instance-" + UUID.randomUUID();

	/** System property "instanceId", else an id made once for this JVM. */
	public static String getInstanceId() {
		return System.getProperty("instanceId", DEFAULT_ID);
	}
}

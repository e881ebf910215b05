/* Plain stand-in for the platform's observation service. */
package kd.bos.observe;

import java.util.Map;

public class ObserveLogApi {

	public static ObserveLogRecord startRecord(String app, String module, String name, Object context,
			Map<String, String> labels) {
		return new ObserveLogRecord(name, labels);
	}
}

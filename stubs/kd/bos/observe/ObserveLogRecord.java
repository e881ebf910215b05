/* Plain stand-in for a record of the platform's observation service: logs a slow call on close. */
package kd.bos.observe;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObserveLogRecord implements AutoCloseable {

	private static final Logger log = LoggerFactory.getLogger(ObserveLogRecord.class);

	private final long start = System.currentTimeMillis();
	private final String name;
	private final Map<String, String> labels;
	private long costThreshold;

	ObserveLogRecord(String name, Map<String, String> labels) {
		this.name = name;
		this.labels = labels;
	}

	public void setCostThreshold(long ms) {
		this.costThreshold = ms;
	}

	@Override
	public void close() {
		long cost = System.currentTimeMillis() - start;
		if (cost > costThreshold) {
			log.info("slow {} {}: {} ms", name, labels, cost);
		}
	}
}

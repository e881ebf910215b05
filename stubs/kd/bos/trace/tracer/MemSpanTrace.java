/* Plain stand-in for the platform's in-memory span trace: records nothing. */
package kd.bos.trace.tracer;

import kd.bos.trace.TraceSpan;

public class MemSpanTrace implements TraceSpan {

	public static MemSpanTrace create(String name, String operation) {
		return new MemSpanTrace();
	}
}

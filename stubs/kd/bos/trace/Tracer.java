/* Plain stand-in for the platform's tracing service. */
package kd.bos.trace;

public class Tracer {

	public static TraceSpan create(String name, String operation) {
		return new TraceSpan() {
		};
	}
}

/* Plain stand-in for a span of the platform's tracing service: records nothing. */
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

	default void addTag(String name, String value) {
	}

	@Override
	default void close() {
	}
}

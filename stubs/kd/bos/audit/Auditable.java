/* Plain stand-in for an audit record of the platform's audit service. */
package kd.bos.audit;

public interface Auditable extends AutoCloseable {

	@Override
	default void close() {
	}
}

/* Stand-in for the platform's exception helper. */
package kd.bos.exception;

public class KDExceptionKit {

	/** Returns an unchecked exception as it is and wraps any other throwable. */
	public static RuntimeException wrapRuntimeException(Throwable e) {
		return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
	}
}

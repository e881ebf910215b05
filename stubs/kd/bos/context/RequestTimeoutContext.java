/* Stand-in for the platform's per-thread request timeout context. */
package kd.bos.context;

public class RequestTimeoutContext {

	private static final ThreadLocal<RequestTimeoutContext> current = new ThreadLocal<>();

	public static RequestTimeoutContext get() {
		return current.get();
	}

	public static void set(RequestTimeoutContext context) {
		current.set(context);
	}
}

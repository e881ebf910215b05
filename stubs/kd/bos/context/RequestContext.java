/* Stand-in for the platform's request context: the account of the current thread's request. */
package kd.bos.context;

public class RequestContext {

	private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

	private final String accountId;

	private RequestContext(String accountId) {
		this.accountId = accountId;
	}

	/** The current thread's context, or null when it has none. */
	public static RequestContext get() {
		return current.get();
	}

	/** Sets the current thread's account, as the platform does for a request; null removes it. */
	public static void setAccountId(String accountId) {
		if (accountId == null) {
			current.remove();
		} else {
			current.set(new RequestContext(accountId));
		}
	}

	public String getAccountId() {
		return accountId;
	}
}

/* Stand-in for the platform's marker of an exception that is ignored on purpose; it does nothing. */
package kd.bos.util;

public class DisCardUtil {

	public static void discard() {
	}
}

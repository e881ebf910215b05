/* Stand-in for the platform's string helpers: only the one this library calls. */
package kd.bos.util;

public class StringUtils {

	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}
}

/* Stand-in for the platform's error codes: only the code this library uses. */
package kd.bos.exception;

public class BosErrorCode {

	public static final String dlock = "bos.dlock";
}

/* Stand-in for the platform's unchecked exception that carries an error code; the code is not kept. */
package kd.bos.exception;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(String code, String message) {
		super(message);
	}

	public KDException(String code, String message, Throwable cause) {
		super(message, cause);
	}
}

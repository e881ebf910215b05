/* Stand-in for the platform's unchecked exception that carries an error code. */
package kd.bos.exception;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String code;

	public KDException(String code, String message) {
		super(message);
		this.code = code;
	}

	public KDException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}

package gov.va.ccrs.interfaces.executor.exception;

/**
 * Thrown when an interface job fails.
 */
public class CcrsInterfaceExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	/**
	 * Instantiates a new execution exception.
	 *
	 * @param message the message
	 * @param cause the cause
	 * @param code the error code
	 */
	public CcrsInterfaceExecutionException(String message, Throwable cause, int code) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}

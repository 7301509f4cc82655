package fi.valleza.user;

/**
 * Exception carrying a status code of the SDK (see Support.describeStatusCode).
 */
public class VallezaException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int errorCode;

	public VallezaException(int code, String msg) {
		super(msg);
		this.errorCode = code;
	}

	public VallezaException(int code, Throwable cause) {
		super(cause);
		this.errorCode = code;
	}

	/**
	 * @return the status code
	 */
	public int getErrorCode() {
		return errorCode;
	}
}

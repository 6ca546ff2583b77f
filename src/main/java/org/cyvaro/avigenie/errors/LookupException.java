package org.cyvaro.avigenie.errors;

/**
 * A lookup or web request failed; the message is shown to the user.
 */
public class LookupException extends Exception {
	private static final long serialVersionUID = 1L;

	public LookupException(String message) {
		super(message);
	}

	public LookupException(String message, Throwable cause) {
		super(message, cause);
	}
}

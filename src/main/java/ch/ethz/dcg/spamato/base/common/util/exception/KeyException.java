package ch.ethz.dcg.spamato.base.common.util.exception;

/**
 * A key could not be made from its stored form.
 */
public class KeyException extends Exception {
	private static final long serialVersionUID = 1L;

	public KeyException(String message, Throwable cause) {
		// Keeps the cause, so the underlying failure is not lost.
		super(message, cause);
	}
}

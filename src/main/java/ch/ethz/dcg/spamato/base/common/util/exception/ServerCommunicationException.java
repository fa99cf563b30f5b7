package ch.ethz.dcg.spamato.base.common.util.exception;

/**
 * A server could not be reached or gave no usable answer.
 */
public class ServerCommunicationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServerCommunicationException(String message) {
		super(message);
	}

	public ServerCommunicationException(String message, Throwable cause) {
		// Keeps the cause, so the underlying failure is not lost.
		super(message, cause);
	}
}

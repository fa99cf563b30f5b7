package ch.ethz.dcg.spamato.filter.razor;

/**
 * A Razor server could not be reached, or broke off or refused the conversation.
 */
public class RazorServerConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The message carries host, port and cause as text; no cause exception is attached.
	 */
	public RazorServerConnectionException(String message) {
		super(message);
	}
}

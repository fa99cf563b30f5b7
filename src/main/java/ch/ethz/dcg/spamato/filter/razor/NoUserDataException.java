package ch.ethz.dcg.spamato.filter.razor;

/**
 * There is no Razor user name and password to log in with.
 */
public class NoUserDataException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by authenticate before any request is sent.
	 */
	public NoUserDataException(String message) {
		super(message);
	}
}

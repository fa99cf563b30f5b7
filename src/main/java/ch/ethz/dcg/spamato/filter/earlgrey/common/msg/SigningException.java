package ch.ethz.dcg.spamato.filter.earlgrey.common.msg;

/**
 * A request could not be signed, e.g. because the user has no key yet.
 */
public class SigningException extends Exception {
	/**
	 * Fixed version for Java serialization of this exception.
	 */
	private static final long serialVersionUID = 1L;

	public SigningException(String message) {
		super(message);
	}
}

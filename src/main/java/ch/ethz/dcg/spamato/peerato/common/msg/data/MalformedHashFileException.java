package ch.ethz.dcg.spamato.peerato.common.msg.data;

/**
 * A hash file that does not describe a shared file.
 */
public class MalformedHashFileException extends Exception {
	private static final long serialVersionUID = 1L;

	public MalformedHashFileException(String message, Throwable cause) {
		super(message, cause);
	}
}

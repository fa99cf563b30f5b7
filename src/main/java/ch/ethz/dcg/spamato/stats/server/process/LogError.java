package ch.ethz.dcg.spamato.stats.server.process;

/**
 * A report could not be logged.
 */
public class LogError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * The cause keeps the underlying SQL or digest failure.
	 */
	public LogError(String message, Throwable cause) {
		super(message, cause);
	}
}

package ch.ethz.dcg.spamato.stats.common;

/**
 * Common settings usually needed by both, the client and the server. 
 */
public class CommonSettings {
	/**
	 * The port the server listens on for new connections.
	 */
	public static final int PORT = 10083;
}

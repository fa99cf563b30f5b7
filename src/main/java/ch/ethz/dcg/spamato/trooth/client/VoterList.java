package ch.ethz.dcg.spamato.trooth.client;

import java.util.Vector;

/**
 * The users (by the ids the server gives them) who reported and who revoked the URLs of a mail.
 */
public class VoterList {
	private final Vector<String> reporters;
	private final Vector<String> revokers;

	/**
	 * The vectors are kept as given, so later changes to them show through the getters.
	 */
	public VoterList(Vector<String> reporters, Vector<String> revokers) {
		this.reporters = reporters;
		this.revokers = revokers;
	}

	public Vector<String> getReporters() {
		return reporters;
	}

	public Vector<String> getRevokers() {
		return revokers;
	}
}

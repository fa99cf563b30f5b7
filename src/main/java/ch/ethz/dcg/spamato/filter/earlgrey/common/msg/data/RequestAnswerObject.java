package ch.ethz.dcg.spamato.filter.earlgrey.common.msg.data;

import java.util.Vector;

/**
 * The answer of the Earlgrey server: a status code (STATUS_OK, or what went wrong) and, for a
 * check, report or revoke, how many users reported and revoked the URLs and who they are (ids
 * that stand for the users).
 */
public class RequestAnswerObject {
	/**
	 * Requester maps codes other than these four to RequestResult.ERROR.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_ERROR = 1;
	public static final int STATUS_WORK_IN_PROGRESS = 2;
	public static final int STATUS_DOUBLE_ACTION = 3;

	private int statusCode;
	private Vector<String> reporters;
	private Vector<String> revokers;

	public RequestAnswerObject(int statusCode, Vector<String> reporters, Vector<String> revokers) {
		this.statusCode = statusCode;
		this.reporters = reporters;
		this.revokers = revokers;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * False when either list is null; the counts below then treat a missing list as 0.
	 */
	public boolean hasVoterLists() {
		return reporters != null && revokers != null;
	}

	public Vector<String> getReporters() {
		return reporters;
	}

	public Vector<String> getRevokers() {
		return revokers;
	}

	/**
	 * A null list counts as 0, so this never throws for an answer without lists.
	 */
	public int getNrOfReports() {
		return reporters == null ? 0 : reporters.size();
	}

	public int getNrOfRevokes() {
		return revokers == null ? 0 : revokers.size();
	}
}

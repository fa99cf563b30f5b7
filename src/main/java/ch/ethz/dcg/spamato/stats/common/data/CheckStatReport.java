/*
 * Holds the outcome of one mail check: an overall decision and a first-check flag set at
 * construction, plus per-filter decisions and results added one at a time afterwards. The two
 * lists are handed out live, and toString prints the identity, the total decision and the flag,
 * then each entry indented.
 */
package ch.ethz.dcg.spamato.stats.common.data;

import java.util.Vector;

/**
 * The CheckStatReport class tracks the stats of a check report.
 */
public class CheckStatReport extends StatReport {

	/**
	 * Starts empty and keeps insertion order; duplicates are kept.
	 */
	private Vector<StatDecision> statDecisions = new Vector<StatDecision>();

	private StatDecision totalDecision;

	private Vector<StatResult> statResults = new Vector<StatResult>();
	
	private boolean firstCheck;

	/**
	 * Leaves the identity fields at the StatReport defaults, totalDecision null and firstCheck
	 * false.
	 */
	public CheckStatReport() {

	}

	public CheckStatReport(String userName, String clientID, String mailID,
			StatDecision totalDecision, boolean firstCheck) {
		super(userName, clientID, mailID);

		this.totalDecision = totalDecision;
		this.firstCheck = firstCheck;
	}

	public void addStatDecision(StatDecision decision) {
		this.statDecisions.add(decision);
	}

	/**
	 * Returns the internal Vector itself, so changes a caller makes show up in this report.
	 */
	public Vector<StatDecision> getDecisions() {
		return statDecisions;
	}

	public void addStatResult(StatResult result) {
		this.statResults.add(result);
	}

	public Vector<StatResult> getResults() {
		return statResults;
	}

	public StatDecision getTotalDecision() {
		return totalDecision;
	}

	public boolean isFirstCheck() {
		return firstCheck;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("CheckStatReport of ").append(getUserName()).append("\n");
		buffer.append("MailID: ").append(getMailID()).append("\n");
		buffer.append("Client: ").append(getClientID()).append("\n");
		// Appended with no label or newline of its own; StatDecision.toString ends with a newline,
		// and a null decision prints "null", which then shares a line with FirstCheck.
		buffer.append(totalDecision);
		buffer.append("FirstCheck: ").append(isFirstCheck()).append("\n");

		for (StatDecision statDecision : statDecisions) {
			buffer.append("\t").append(statDecision.toString()).append("\n");
		}

		for (StatResult statResult : statResults) {
			buffer.append("\t").append(statResult.toString()).append("\n");
		}

		return buffer.toString();
	}
}

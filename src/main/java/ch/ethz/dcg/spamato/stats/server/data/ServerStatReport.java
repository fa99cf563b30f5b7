package ch.ethz.dcg.spamato.stats.server.data;

import ch.ethz.dcg.spamato.stats.common.data.StatReport;

/**
 * A report a client sent, with the stat id of its row in stat_reports, under which every handler
 * logs it.
 */
public class ServerStatReport {
	private final StatReport clientStatReport;
	private final int statID;

	/**
	 * statID is the key of the report's stat_reports row, which exists before any handler runs.
	 */
	public ServerStatReport(StatReport clientStatReport, int statID) {
		this.clientStatReport = clientStatReport;
		this.statID = statID;
	}

	public StatReport getClientStatReport() {
		return clientStatReport;
	}

	public int getStatID() {
		return statID;
	}
}

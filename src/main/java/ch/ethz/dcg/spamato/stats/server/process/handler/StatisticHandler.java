package ch.ethz.dcg.spamato.stats.server.process.handler;

import ch.ethz.dcg.spamato.stats.server.data.ServerStatReport;

/**
 * Logs the reports of one kind into the database; it runs on a database thread of the server.
 */
public interface StatisticHandler {
	/**
	 * The handlers shown here return without writing when the report is not of the kind they log.
	 */
	public void handleStatReport(ServerStatReport statReport);

	/** What the handler does, for the server's welcome. */
	public String getWelcomeMessage();
}

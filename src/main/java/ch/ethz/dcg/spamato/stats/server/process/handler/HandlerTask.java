/*
 * Runs one handler on one report as a pool task, catching any Throwable so that a failing handler
 * only prints its class name, the report's stat id and the stack trace to stderr.
 */
package ch.ethz.dcg.spamato.stats.server.process.handler;

import ch.ethz.dcg.spamato.stats.server.data.ServerStatReport;
import ch.ethz.dcg.thread.AbstractTask;

/**
 * One handler handling one report, on a thread of the server's pool.
 */
public class HandlerTask extends AbstractTask {
	private final ServerStatReport statReport;
	private final StatisticHandler handler;

	public HandlerTask(ServerStatReport statReport, StatisticHandler handler) {
		this.statReport = statReport;
		this.handler = handler;
	}

	public void doTask() {
		try {
			handler.handleStatReport(statReport);
		} catch (Throwable t) {
			System.err.println(handler.getClass().getName() + " failed on report " + statReport.getStatID() + ":");
			t.printStackTrace();
		}
	}
}

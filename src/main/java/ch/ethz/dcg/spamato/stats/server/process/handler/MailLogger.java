/*
 * Stores a row in mails for each report or revoke it is handed, under the report's stat id and the
 * user id derived from the mail address; other kinds of report are skipped.
 */
package ch.ethz.dcg.spamato.stats.server.process.handler;

import ch.ethz.dcg.spamato.db.utils.DBThread;
import ch.ethz.dcg.spamato.stats.common.data.ReportStatReport;
import ch.ethz.dcg.spamato.stats.common.data.RevokeStatReport;
import ch.ethz.dcg.spamato.stats.common.data.StatReport;
import ch.ethz.dcg.spamato.stats.server.Tools;
import ch.ethz.dcg.spamato.stats.server.data.ServerStatReport;

import java.sql.SQLException;

/**
 * Stores each reported mail (its source) and each revoked one (its id) with the stat id and the
 * user.
 */
public class MailLogger implements StatisticHandler {

	public void handleStatReport(ServerStatReport statReport) {
		StatReport report = statReport.getClientStatReport();
		if (!(report instanceof ReportStatReport) && !(report instanceof RevokeStatReport))
			return;
		// Only a report that carries a mail stores its source; revokes, and reports without a
		// mail, leave the mail column null.
		String source = (report instanceof ReportStatReport && ((ReportStatReport) report).getMail() != null
				? ((ReportStatReport) report).getMail().getSourceCode() : null);
		// This works only on a DBThread, because the cast fails on any other thread; revoked is 1
		// for a revoke and 0 for a report.
		try {
			((DBThread) Thread.currentThread()).getSQLUtils().submitUpdate(
					"INSERT INTO mails(stat_id, user_id, revoked, mail_id, mail) VALUES (?,?,?,?,?)", statReport.getStatID(),
					Tools.getUserIDFromEmail(report.getUserName()), report instanceof RevokeStatReport ? 1 : 0, report.getMailID(), source);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public String getWelcomeMessage() {
		return "stores reported and revoked mails";
	}
}

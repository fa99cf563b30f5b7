package ch.ethz.dcg.spamato.stats.server.process.handler;

import ch.ethz.dcg.spamato.base.common.util.ThreadSafeConnection;
import ch.ethz.dcg.spamato.stats.common.data.CheckStatReport;
import ch.ethz.dcg.spamato.stats.common.data.StatDecision;
import ch.ethz.dcg.spamato.stats.server.data.ServerStatReport;
import ch.ethz.dcg.spamato.stats.server.process.LogError;
import ch.ethz.dcg.spamato.stats.server.process.StatProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Writes one checks_decisions row per decision of a check report: the total decision first, then
 * each single decision. Reports of other types are ignored.
 */
public class DecisionLogger implements StatisticHandler {

    public static final int SQL_ERROR = -1;

    public void handleStatReport(ServerStatReport statReport) {
        if (!(statReport.getClientStatReport() instanceof CheckStatReport)) {
	    return;
        }

        CheckStatReport checkReport = (CheckStatReport)statReport.getClientStatReport();

        // The total decision is stored with totalDecision = 1 and every listed decision with 0, so
        // the total row can be told apart even when it carries the same decision name.
        insertStatDecision(statReport, checkReport.getTotalDecision(), true);
        for (StatDecision statDecision : checkReport.getDecisions()) {
	    insertStatDecision(statReport, statDecision, false);
        }
    }

    private void insertStatDecision(ServerStatReport statReport, StatDecision statDecision, boolean total) {

	ThreadSafeConnection conn = null;
        try {
            // Each value is boxed so it can go into the Object[] of statement parameters. The
            // booleans become 1 or 0, e.g. a spam total decision gives spam = 1, totalDecision =
            // 1.
            Integer statID        = new Integer(statReport.getStatID());
            Integer decisionID    = new Integer(getDecisionID(statDecision.getDecisionID()));
            Integer spam          = new Integer(statDecision.isSpam() ? 1 : 0);
            Integer totalDecision = new Integer(total ? 1 : 0);

	    String update = "INSERT INTO checks_decisions(check_id, decision_id, spam, totalDecision) VALUES (?,?,?,?)";
	    Object[] args = {statID, decisionID, spam, totalDecision};

	    conn = (ThreadSafeConnection) StatProcessor.getInstance().getConnectionPool().getElement();
	    conn.getSqlUtils().submitUpdateReturningKeys(update, args);

        } catch (LogError le) {
	    le.printStackTrace();
            return;
        } catch (SQLException sqle) {
	    sqle.printStackTrace();
            return;
        } finally {
            // Runs on every path, so conn may still be null here if the failure came before the
            // pool handed out a connection.
            StatProcessor.getInstance().getConnectionPool().addElement(conn);
        }
    }

    /**
     * Looks the decision name up in decisions and inserts it when it is not there, so each name
     * gets an id the first time it is seen. Returns SQL_ERROR (-1) if the insert yields no key.
     */
    public static int getDecisionID(String decisionName) throws LogError {

	int result = SQL_ERROR;
	ThreadSafeConnection conn = null;
	try {
	    String query = "SELECT id FROM decisions WHERE name = ?";
	    String[] args = {decisionName};

	    conn = (ThreadSafeConnection) StatProcessor.getInstance().getConnectionPool().getElement();
	    ResultSet rs = conn.getSqlUtils().submitQuery(query, args);
	    if (rs.next()){
		result = rs.getInt("id");
	    }
	} catch (SQLException e) {
	    throw new LogError("error inserting new decision-type: " + e.getMessage(), e);
	} finally {
	    StatProcessor.getInstance().getConnectionPool().addElement(conn);
	}

	// -1 means no row matched, because the lookup leaves result unchanged when the query returns
	// nothing.
	if (result == SQL_ERROR) {
	    result = createDecisionEntry(decisionName);
	}
	return result;
    }

    /**
     * Inserts the name and returns the generated key. Both an empty key list and an SQLException
     * give SQL_ERROR.
     */
    private static int createDecisionEntry(String decisionName) {

	ThreadSafeConnection conn = null;
	try {
	    String update = "INSERT INTO decisions(name) VALUES (?)";
	    Object[] args = {decisionName};

	    conn = (ThreadSafeConnection) StatProcessor.getInstance().getConnectionPool().getElement();
	    List<Object> keys = conn.getSqlUtils().submitUpdateReturningKeys(update, args);
	    if (keys.size() <=0) {
		return SQL_ERROR;
	    }
	    return new Integer(keys.get(0).toString());


	} catch (SQLException e) {
	    e.printStackTrace();
	} finally {
	    StatProcessor.getInstance().getConnectionPool().addElement(conn);
	}
	return SQL_ERROR;
    }

    public String getWelcomeMsg() {
        return "stores decisions of checks";
    }
}

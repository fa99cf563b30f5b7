package ch.ethz.dcg.spamato.stats.server.process.handler;

import ch.ethz.dcg.spamato.base.common.util.ThreadSafeConnection;
import ch.ethz.dcg.spamato.stats.common.data.CheckStatReport;
import ch.ethz.dcg.spamato.stats.common.data.StatDecision;
import ch.ethz.dcg.spamato.stats.common.data.StatReport;
import ch.ethz.dcg.spamato.stats.server.Tools;
import ch.ethz.dcg.spamato.stats.server.data.ServerStatReport;
import ch.ethz.dcg.spamato.stats.server.process.LogError;
import ch.ethz.dcg.spamato.stats.server.process.StatProcessor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Writes decision properties to checks_decisions_properties, but only when a value differs from
 * the last value stored for the same user, decision and property. This keeps one row per change,
 * not one per check.
 */
public class DecisionPropertiesLogger implements StatisticHandler {

    public void handleStatReport(ServerStatReport statReport) {
        if (!(statReport.getClientStatReport() instanceof CheckStatReport)) {
            return;
        }

        CheckStatReport checkReport = (CheckStatReport)statReport.getClientStatReport();

        // The total decision is handled the same way as the single decisions; no flag sets it
        // apart in this table.
        insertDecisionProperties(statReport, checkReport, checkReport.getTotalDecision());
        for (StatDecision decision : checkReport.getDecisions()) {
            insertDecisionProperties(statReport, checkReport, decision);
        }
    }

    private void insertDecisionProperties(ServerStatReport serverStatReport, CheckStatReport checkReport, StatDecision statDecision) {
        // Each property is resolved and compared on its own, so a LogError skips only that key and
        // the remaining keys are still processed.
        for (String key : statDecision.getProperties().keySet()) {
            String value = statDecision.getProperty(key);
            try {
                // The decision name is turned into an id once per property, which may create the
                // decision row if it does not exist yet.
                int decisionID = DecisionLogger.getDecisionID(statDecision.getDecisionID());
                int propertyID = getPropertyID(decisionID, key);
                if (hasChanged(propertyID, value, decisionID, checkReport.getUserName())) {
                    insertProperty(checkReport, serverStatReport.getStatID(), decisionID, propertyID, value);
                }
            } catch (LogError e) {
		// the property is skipped
            }
        }
    }

    /**
     *
     * @param propertyID
     * @param propertyValue
     * @param decisionID
     * @param userName
     * @return true if there isn't an entry for (propertyID, decisionID, userName) (this would mean that it has changed since never before)
     *          or if there is an equivalent entry, but with a different value than the passed propertyValue
     *         false otherwise
     * @throws LogError
     */
    private boolean hasChanged(int propertyID, String propertyValue, int decisionID, String userName) throws LogError {

	// The connection is taken before the try block, so the finally clause always has a non-null
	// connection to hand back.
	ThreadSafeConnection conn = (ThreadSafeConnection) StatProcessor.getInstance().getConnectionPool().getElement();

	// Only the newest row counts: rows are sorted by check_time descending and LIMIT 0,1 keeps the
	// first. Example: stored values a, then b; a new b is unchanged, a new a is changed.
	String sql = "SELECT value FROM checks_decisions_properties WHERE user_id = ? AND decision_id = ? AND property_id = ? ORDER BY check_time DESC LIMIT 0,1";
	Object[] args = {Tools.getUserIDFromEmail(userName), new Integer(decisionID), new Integer(propertyID)};

	try {
	    ResultSet rs = conn.getSqlUtils().submitQuery(sql, args);
	    if (!rs.next()) {
		return true; // -> no entry found
	    }
	    // rs.getString(1).equals is called on the stored value, so a null passed in as
	    // propertyValue counts as changed.
	    boolean changed = !rs.getString(1).equals(propertyValue);
	    return changed;
	} catch (SQLException e) {
	    e.printStackTrace();
	} finally {
	    StatProcessor.getInstance().getConnectionPool().addElement(conn);
	}

	return true; // on SQL errors the property counts as changed
    }

    /**
     *
     * @param statReport
     * @param statID  unique id of a check-request
     * @param decisionID  populate by DecisionLogger.getDecisionID
     * @param propertyID  unique id of a propertyType
     * @param propertyValue  actual value
     * @throws LogError
     */
    private void insertProperty(StatReport statReport, int statID, int decisionID, int propertyID, String propertyValue) throws LogError {

	ThreadSafeConnection conn = (ThreadSafeConnection) StatProcessor.getInstance().getConnectionPool().getElement();

	// check_time is set by the database with NOW(). hasChanged orders by this column, so it
	// decides which value counts as the latest.
	String sql = "INSERT INTO checks_decisions_properties(check_id, user_id, check_time, decision_id, property_id, value) VALUES (?,?,NOW(),?,?,?)";
	Object[] args = {new Integer(statID), Tools.getUserIDFromEmail(statReport.getUserName()), new Integer(decisionID), new Integer(propertyID), propertyValue};

	try {
	    conn.getSqlUtils().submitUpdate(sql, args);
	} catch (SQLException e) {
	    e.printStackTrace();
	} finally {
	    StatProcessor.getInstance().getConnectionPool().addElement(conn);
	}
    }

    /**
     *
     * @param decisionID  populated by DecisionLogger.getDecisionID
     * @param key  property name
     * @return  propertyID
     * @throws LogError
     */
    private int getPropertyID(int decisionID, String key) throws LogError {

	// SQL_ERROR is DecisionLogger's constant, so callers can check for the same -1 in both
	// classes.
	int result = DecisionLogger.SQL_ERROR;
	ThreadSafeConnection conn = null;
	try {
	    // Property names are scoped per decision: the same name under two decisions gets two
	    // separate property ids.
	    String query = "SELECT property_id FROM decisions_properties WHERE decision_id = ? AND name = ?";
	    // decisionID is passed as a string because the args array is typed String[].
	    String[] args = {String.valueOf(decisionID), key};

	    conn = (ThreadSafeConnection) StatProcessor.getInstance().getConnectionPool().getElement();
	    ResultSet rs = conn.getSqlUtils().submitQuery(query, args);
	    if (rs.next()){
		result = rs.getInt("property_id");
	    }
	} catch (SQLException e) {
	    // A query failure is rethrown as LogError and caught in insertDecisionProperties, which
	    // skips the property.
	    throw new LogError("error inserting new decision-type: " + e.getMessage(), e);
	} finally {
	    StatProcessor.getInstance().getConnectionPool().addElement(conn);
	}

	// No matching row leaves result at -1, which triggers creation of a new property entry.
	if (result == DecisionLogger.SQL_ERROR) {
	    result = createPropertyEntry(decisionID, key);
	}
	return result;
    }

    private static int createPropertyEntry(int decisionID, String key) {

	ThreadSafeConnection conn = null;
	try {
	    String update = "INSERT INTO decisions_properties(decision_id, name) VALUES (?,?)";
	    Object[] args = {new Integer(decisionID), key};

	    conn = (ThreadSafeConnection) StatProcessor.getInstance().getConnectionPool().getElement();
	    List<Object> keys = conn.getSqlUtils().submitUpdateReturningKeys(update, args);
	    if (keys.size() <=0) {
		return DecisionLogger.SQL_ERROR;
	    }
	    return new Integer(keys.get(0).toString());

	} catch (SQLException e) {
	    e.printStackTrace();
	} finally {
	    StatProcessor.getInstance().getConnectionPool().addElement(conn);
	}
	return DecisionLogger.SQL_ERROR;
    }


    public String getWelcomeMsg() {
        String msg = "stores properties from _all_ decisions";
        return msg;
    }
}

/*
 * Stores decision properties per user, but only when a value differs from that user's last stored
 * value. Each property of the total decision and of each single decision is resolved to a decision
 * id and a property id, and both are created the first time they are seen. hasChanged compares the
 * value with the newest row for the same user, decision and property, and only then does
 * insertProperty write a new row.
 */
package ch.ethz.dcg.spamato.stats.server.process.handler;

import ch.ethz.dcg.spamato.db.utils.DBThread;
import ch.ethz.dcg.spamato.stats.common.data.CheckStatReport;
import ch.ethz.dcg.spamato.stats.common.data.StatDecision;
import ch.ethz.dcg.spamato.stats.common.data.StatReport;
import ch.ethz.dcg.spamato.stats.server.Tools;
import ch.ethz.dcg.spamato.stats.server.data.ServerStatReport;
import ch.ethz.dcg.spamato.stats.server.process.LogError;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 *
 * Puts all the properties contained in the StatDecisions of a check
 * into the database, if they changed since the user's last check
 */
public class DecisionPropertiesLogger implements StatisticHandler {

	public void handleStatReport(ServerStatReport statReport) {
		if(!(statReport.getClientStatReport() instanceof CheckStatReport)) {
			return;
		}

		CheckStatReport checkReport = (CheckStatReport) statReport.getClientStatReport();
		insertDecisionProperties(statReport, checkReport, checkReport.getTotalDecision());

		for(StatDecision decision : checkReport.getDecisions()) {
			insertDecisionProperties(statReport, checkReport, decision);
		}
	}

	private void insertDecisionProperties(ServerStatReport serverStatReport, CheckStatReport checkReport, StatDecision statDecision) {

		for(String key : statDecision.getProperties().keySet()) {
			String value = statDecision.getProperty(key);

			try {
				int decisionID = DecisionLogger.getDecisionID(statDecision.getDecisionID());
				int propertyID = getPropertyID(decisionID, key);

				if(hasChanged(propertyID, value, decisionID, checkReport.getUserName())) {
					insertProperty(checkReport, serverStatReport.getStatID(), decisionID, propertyID, value);
				}

			} catch (LogError e) {
				// A LogError from any lookup skips only this property; the remaining properties
				// are still processed.
				continue;
			}
		}
	}

	private boolean hasChanged(int propertyID, String propertyValue, int decisionID, String userName) throws LogError {
		// Takes the newest row only. For example, if "0.5" is stored and the new value is "0.5",
		// this returns false and nothing is written, while "0.7" returns true.
		String sql = "SELECT value FROM checks_decisions_properties WHERE user_id = ? AND decision_id = ? AND property_id = ? ORDER BY check_time DESC LIMIT 0,1";
		Object[] args = new Object[]{Tools.getUserIDFromEmail(userName),new Integer(decisionID), new Integer(propertyID)};

		try {
			ResultSet rs = ((DBThread)Thread.currentThread()).getSQLUtils().submitQuery(sql,args);

			// No earlier row means the property is new for this user.
			if(!rs.next()) {
				return true;
			}

			return !rs.getString(1).equals(propertyValue);
		} catch (SQLException e) {
			// If the query fails, the value counts as changed, so a row is still attempted.
			e.printStackTrace();
			return true;
		}

	}

	private void insertProperty(StatReport statReport, int statID, int decisionID, int propertyID, String propertyValue) throws LogError {
		// check_time comes from the database's NOW(), which is the column the ordering in
		// hasChanged sorts on.
		String sql = "INSERT INTO checks_decisions_properties(check_id, user_id, check_time, decision_id, property_id, value) VALUES (?,?,NOW(),?,?,?)";
		Object[] args = new Object[]{new Integer(statID),Tools.getUserIDFromEmail(statReport.getUserName()), new Integer(decisionID), new Integer(propertyID), propertyValue};
		try {
			((DBThread)Thread.currentThread()).getSQLUtils().submitUpdate(sql, args);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Locks this handler instance, and StatServer registers only one, so the lookup-then-create
	 * steps do not interleave between pool threads.
	 */
	private synchronized int getPropertyID(int decisionID, String key) throws LogError {
		int result = -1;

		try {
			String query = "SELECT property_id FROM decisions_properties WHERE decision_id = ? AND name = ?";
			ResultSet rs = ((DBThread)Thread.currentThread()).getSQLUtils().submitQuery(query, new Object[]{String.valueOf(decisionID), key});
			if(rs.next()) {
				result = rs.getInt("property_id");
			}
		} catch (SQLException e) {
			throw new LogError("error inserting new decision-type: " + e.getMessage(), e);
		}

		if(result == -1) {
			result = createPropertyEntry(decisionID, key);
		}

		return result;
	}

	private static int createPropertyEntry(int decisionID, String key) {
		try{
			String update = "INSERT INTO decisions_properties(decision_id, name) VALUES (?,?)";
			Object[] args = new Object[]{new Integer(decisionID), key};
			List<Object> keys = ((DBThread)Thread.currentThread()).getSQLUtils().submitUpdateReturningKeys(update,args);
			if(keys.size() > 0) {
				return new Integer(keys.get(0).toString());
			}
		}catch(SQLException e){
			// Failures here are printed rather than thrown, and -1 is returned, the same value
			// used above to mean "not found".
			e.printStackTrace();
		}
		return -1;
	}

	public String getWelcomeMessage() {
		return "stores properties from _all_ decisions";
	}

}

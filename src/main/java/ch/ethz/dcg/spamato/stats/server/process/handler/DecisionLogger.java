/*
 * Records check decisions in the database. For each CheckStatReport it inserts one
 * checks_decisions row for the total decision and one for each single decision. Decision names map
 * to ids through the decisions table, and getDecisionID, which DecisionPropertiesLogger also uses,
 * creates a row the first time a name is seen. All SQL goes through the DBThread running the task.
 */
package ch.ethz.dcg.spamato.stats.server.process.handler;

import ch.ethz.dcg.spamato.db.utils.DBThread;
import ch.ethz.dcg.spamato.stats.common.data.CheckStatReport;
import ch.ethz.dcg.spamato.stats.common.data.StatDecision;
import ch.ethz.dcg.spamato.stats.server.data.ServerStatReport;
import ch.ethz.dcg.spamato.stats.server.process.LogError;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 *
 * stores the decisions of a check report
 */
public class DecisionLogger implements StatisticHandler {

	public static final int SQL_ERROR = -1;

	public void handleStatReport(ServerStatReport statReport) {
		if(!(statReport.getClientStatReport() instanceof CheckStatReport)) {
			return;
		}

		CheckStatReport checkReport = (CheckStatReport) statReport.getClientStatReport();
		// The total decision is stored with totalDecision 1 and the others with 0.
		insertStatDecision(statReport, checkReport.getTotalDecision(),true);

		for(StatDecision statDecision : checkReport.getDecisions()) {
			insertStatDecision(statReport, statDecision,false);
		}

	}

	private void insertStatDecision(ServerStatReport statReport, StatDecision statDecision, boolean total) {
		// Must run on a DBThread. A LogError or SQLException is printed, and only this row is
		// skipped.
		try {
			Integer statID = new Integer(statReport.getStatID());
			Integer decisionID = new Integer(getDecisionID(statDecision.getDecisionID()));
			Integer spam = new Integer((statDecision.isSpam()?1:0));
	 		Integer totalDecision = new Integer((total?1:0));

			String update = "INSERT INTO checks_decisions(check_id, decision_id, spam, totalDecision) VALUES (?,?,?,?)";
			Object[] args = new Object[]{statID,decisionID,spam,totalDecision};
			((DBThread)Thread.currentThread()).getSQLUtils().submitUpdateReturningKeys(update,args);
		} catch (LogError le) {
			le.printStackTrace();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
	}


	/**
	 * Looks up a decision id by name and inserts a new row the first time a name is seen. Returns
	 * SQL_ERROR when the insert yields no key, and throws a LogError when it fails.
	 */
	public static synchronized int getDecisionID(String decisionName) throws LogError {
		int result = SQL_ERROR;

		// Being static and synchronized, the method holds the class lock, so two pool threads
		// cannot both find a name missing and both insert it.
		try {
			String query = "SELECT id FROM decisions WHERE name = ?";
			ResultSet rs = ((DBThread)Thread.currentThread()).getSQLUtils().submitQuery(query, new Object[]{decisionName});
			if(rs.next()){
				result = rs.getInt("id");
			}
		} catch (SQLException e) {
			throw new LogError("error inserting new decision-type: " + e.getMessage(), e);
		}

		// SQL_ERROR here means no row matched the name.
		if(result == SQL_ERROR){
			result = createDecisionEntry(decisionName);
		}

		return result;
	}

	private static int createDecisionEntry(String decisionName) {
		try{
			String update = "INSERT INTO decisions(name) VALUES (?)";
			Object[] args = new Object[]{decisionName};
			List<Object> keys = ((DBThread)Thread.currentThread()).getSQLUtils().submitUpdateReturningKeys(update,args);
			if(keys.size() > 0) {
				// The generated key is converted through its string form, so any numeric key type
				// ends up as an int.
				return new Integer(keys.get(0).toString());
			}
		}catch(SQLException e){
			throw new LogError("error inserting new decision-type: " + e.getMessage(), e);
		}
		return SQL_ERROR;
	}


	public String getWelcomeMessage() {
		return "stores decisions of checks";
	}

}

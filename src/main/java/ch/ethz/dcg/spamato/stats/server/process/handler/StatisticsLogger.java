/*
 * Counts, per user and per date, how often a first check ended as spam and how often mails were
 * reported or revoked, in the stats table. Each event adds one to the user's row and to a shared
 * TOTAL_USER row. handleStatReport picks the handler by the runtime type of the client report.
 * updateStats reads the current count through getValue, which creates a zero row when none exists,
 * and then writes the count plus one. All database calls use the SQL utilities of the current
 * thread, so the caller must be running on a DBThread.
 */
package ch.ethz.dcg.spamato.stats.server.process.handler;

import ch.ethz.dcg.spamato.db.utils.DBThread;
import ch.ethz.dcg.spamato.stats.common.data.CheckStatReport;
import ch.ethz.dcg.spamato.stats.common.data.ReportStatReport;
import ch.ethz.dcg.spamato.stats.common.data.RevokeStatReport;
import ch.ethz.dcg.spamato.stats.server.data.ServerStatReport;
import ch.ethz.dcg.spamato.stats.server.process.LogError;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StatisticsLogger implements StatisticHandler {

	/**
	 * Pseudo user name for the totals across all users; like a real user name, it is passed
	 * through MD5 in the SQL.
	 */
	private static final String TOTAL_USER = "TOTAL_USER";

	/**
	 * Numeric codes stored in the type column; this class only writes CHECK, REPORT and REVOKE.
	 */
	enum TYPES {
		CHECK(1), REPORT(2), REVOKE(3),
		CHECK_SUM(4),REPORT_SUM(5),REVOKE_SUM(6);
		
		int type;
		TYPES(int type){
			this.type=type;
		}
		public int getType() {
			return type;
		}
		
	}
	// This method must be synchronized, because it can be accessed in concurrency.
	public synchronized void handleStatReport(ServerStatReport statReport) {

		// A client report of any other type, or null, matches no branch and is ignored.
		if (statReport.getClientStatReport() instanceof CheckStatReport)
			handleCheck( (CheckStatReport) statReport.getClientStatReport());
		else if (statReport.getClientStatReport() instanceof ReportStatReport)
			handleReport((ReportStatReport) statReport.getClientStatReport());
		else if (statReport.getClientStatReport() instanceof RevokeStatReport)
			handleRevoke((RevokeStatReport) statReport.getClientStatReport());

	}

	
	private void handleCheck(CheckStatReport checkReport){
		// Rechecks and checks without a spam decision leave all counts unchanged.
		if(!checkReport.isFirstCheck()) return;
		if(!checkReport.getTotalDecision().isSpam()) return;
		updateStats( checkReport.getUserName(), TYPES.CHECK.getType() );
		updateStats( TOTAL_USER, TYPES.CHECK.getType());
	}
	private void handleReport(ReportStatReport reportReport){
		updateStats( reportReport.getUserName() , TYPES.REPORT.getType());
		updateStats( TOTAL_USER, TYPES.REPORT.getType());
	}
	private void handleRevoke(RevokeStatReport revokeReport){
		updateStats( revokeReport.getUserName(), TYPES.REVOKE.getType());
		updateStats( TOTAL_USER, TYPES.REVOKE.getType());
	}

	/**
	 * SQL errors are printed and swallowed, so a failed call loses this increment without telling
	 * the caller.
	 */
	private void updateStats( String userID , int type ){
		try{
			// The date is part of the row key, together with the hashed user and the type.
			Date date = new Date( System.currentTimeMillis() );
			// Example: if the row holds 4, value becomes 5; if no row exists, getValue inserts 0
			// first and value becomes 1.
			int value = 1 + getValue( userID, type, date);
			String update = "UPDATE stats SET value=? WHERE user_id=MD5(?) AND type=? AND date=?";
			Object[] args = new Object[]{ value , userID , type , date };
			((DBThread) Thread.currentThread()).getSQLUtils().submitUpdateReturningKeys( update , args );
		}catch(LogError le){le.printStackTrace();
		}catch(SQLException sqle){sqle.printStackTrace();
		}
	}
	
	/**
	 * The insert binds hashed user, type, value 0 and date in that column order, so the following
	 * UPDATE always finds a row to change.
	 */
	private int getValue( String userID , int type , Date date ) throws SQLException{
		String query =  "SELECT value FROM stats WHERE user_id=MD5(?) AND type=? AND date=?";
		Object[] args = new Object[]{ userID , type , date };
		ResultSet resultSet = ((DBThread) Thread.currentThread()).getSQLUtils().submitQuery( query , args );
		if(resultSet.next()){
			return resultSet.getInt( "value" );
		}
		query = "INSERT INTO stats VALUES(MD5(?),?,?,?)";
		args = new Object[]{ userID , type , 0 , date };
		((DBThread) Thread.currentThread()).getSQLUtils().submitUpdate( query , args );
		return 0;
	}
	
	public String getWelcomeMessage() {
		return "stores basic statistics on number of checks, reports, revokes, ...";
	}

}

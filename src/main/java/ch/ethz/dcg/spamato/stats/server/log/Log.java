/*
 * Collects timestamped text lines for one numbered unit of work and joins them on request.
 */
package ch.ethz.dcg.spamato.stats.server.log;

import java.util.Vector;

public class Log {

	private long startLog = 0L;
	private long latestLog = 0L;
	private Vector<String> logs = new Vector<String>();

	private static long id = 0;
	private long myID;

	private int commitType = 1; // type of commit done in the database

	public Log() {
		// The class lock keeps ids distinct when logs are created on several threads at once.
		synchronized(Log.class) {
			myID = id++;
		}
	}

	public void addLogEntry(String text) {
		long currentTime = System.currentTimeMillis();

		String logText;
		// A startLog of 0 marks the first entry, which has no elapsed times. Later entries add the
		// ms since the first entry and since the previous one; for example, times 1000, 1250 and
		// 1300 give "[300] [50]" on the third entry.
		if(startLog == 0) {
			startLog = currentTime;
			logText = "["+myID+"] [" + currentTime + "] " + text + "\r\n";
		} else {
			logText = "["+myID+"] [" + currentTime + "] [" + (currentTime - startLog) + "] [" + (currentTime - latestLog) + "] " + text + "\r\n";
		}

		latestLog = currentTime;

		logs.add(logText);
	}

	public void setCommitType(String type) {
		if(type.equals("revoke_result")) {
			commitType = 1;
		} else {
			commitType = 1;
		}
	}
	
	public int getCommitType() {
		return commitType;
	}
	
	public String getCompleteLog() {
		StringBuilder buffer = new StringBuilder();
		for(String log : logs) {
			buffer.append(log);
		}

		return buffer.toString();
	}

}

/*
 * Times one mail. It is built with a start timestamp in milliseconds, updateTime turns that into a
 * duration once, and getTime reports 0 until then.
 */
package ch.ethz.dcg.spamato.activity.runtime;

/** Datahelper-class */
public class TimeEntry {
		
	private String mailID = null;
	private long time = 0;
	private boolean finished = false; 
	
	public TimeEntry(String mailID, long time) {
		this.mailID = mailID;
		this.time = time;	
	}
	
	public String getMailID() {
		return mailID;
	}
	
	public long getTime() {
		return finished ? time : 0;
	}
	
	public synchronized void updateTime() {
		if (!finished) {
			// For example, a start of 1000 and a current time of 1250 store 250 ms. The finished
			// flag stops a second call from overwriting the duration.
			time = System.currentTimeMillis() - time;
			finished = true;
		}
	}
	
	public boolean isFinished() {
		return finished;
	}
}

package ch.ethz.dcg.spamato.activity.runtime;

/**
 * Simple class to store times from the start of a certain action (e.g. whitelist
 * check) till its completion.
 * 
 */
class TimeEntry {

	private String mailID = null;
	/**
	 * Holds the start time until updateTime is called, then the elapsed milliseconds.
	 */
	private long time = 0;
	private boolean finished = false;

	/**
	 * @param mailID
	 *            id of the mail
	 * @param time
	 *            start time in milliseconds
	 */
	public TimeEntry(String mailID, long time) {
		this.mailID = mailID;
		this.time = time;
	}

	/**
	 * @return Returns the mail id.
	 */
	public String getMailID() {
		return mailID;
	}

	/**
	 * @return Returns the elapsed time, or 0 if the timing is not finished.
	 */
	public long getTime() {
        if(finished) {
            return time;
        } else {
            return 0;
        }
	}

	/**
	 * Stop the timing.
	 */
	public synchronized void updateTime() {
        // Only the first call counts; later calls would otherwise subtract again from an elapsed
        // value.
        if(!finished) {
            // Turns the stored start time into elapsed time, e.g. start 1000 and now 1250 gives
            // 250.
            time = System.currentTimeMillis() - time;
            finished = true;
        }
	}

	/**
	 * Checks if the Measurement is finished.
	 */
	public boolean isFinished() {
		return finished;
	}
}

/*
 * Holds parallel arrays of IDs, names, time entries and average times exactly as passed in; each
 * getter returns the stored array itself.
 */
package ch.ethz.dcg.spamato.activity.runtime;

/** Datahelper-class */
public class TimeData {
	String[] ids;
	String[] names;
	TimeEntry[][] times;
	double[] avgTimes;
	
	public TimeData(String[] ids, String[] names, TimeEntry[][] times, double[] avgTimes) {
		this.ids = ids;
		this.names = names;
		this.times = times;
		this.avgTimes = avgTimes;
	}
	
	public String[] getIDs() {
		return ids;
	}
	
	public String[] getNames() {
		return names;
	}
	
	public TimeEntry[][] getTimes() {
		return times;
	}
	
	public double[] getAverageTimes() {
		return avgTimes;
	}
}

package ch.ethz.dcg.spamato.activity.runtime;

/**
 * Simple wrapper for a set of times.
 * ids, name, times and average times can be read via the getter methods. They
 * do not get updated dynamically and can therefore be used and computed
 * elsewhere.
 * 
 */
class TimeData {

	String[] ids;
	String[] names;
	TimeEntry[][] times;
	double[] avgTimes;

	/**
	 * Constructs a new Object
	 * 
	 * @param ids
	 *            ids of the Systems
	 * @param names
	 *            names of the Systems
	 * @param times
	 *            Array of TimeEntries
	 * @param avgTimes
	 *            average times
	 */
	public TimeData(String[] ids, String[] names, TimeEntry[][] times, double[] avgTimes) {
		// The arrays are stored as given, not copied, so the caller and every getter share them;
		// changes made elsewhere show up here.
		this.ids = ids;
		this.names = names;
		this.times = times;
		this.avgTimes = avgTimes;
	}

	/**
	 * Returns the ids of all Systems
	 * 
	 * @return array of ids
	 */
	public String[] getIDs() {
		// Returns the stored array itself, so writes by the caller change this object's data.
		return ids;
	}

	/**
	 * Returns the names of all Systems
	 * 
	 * @return array of names
	 */
	public String[] getNames() {
		return names;
	}
	
	/**
	 * Returns the stored times
	 * 
	 * @return the array of times
	 */
	public TimeEntry[][] getTimes() {
		return times;
	}

	/**
	 * Returns the stored average times
	 * 
	 * @return the array of average times.
	 */
	public double[] getAverageTimes() {
		return avgTimes;
	}
}

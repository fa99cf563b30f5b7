package ch.ethz.dcg.spamato.activity.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Measures how long each pre-checker, filter and post-checker (a "system") takes for each mail.
 * The core starts a TimeEntry when a system begins with a mail and updates it when the system is
 * done; the last MAX_MAILS mails are kept per system.
 */
public class RuntimeMonitor {
	public static final int PRECHECK = 0;
	public static final int FILTER = 1;
	public static final int POSTCHECK = 2;

	private static final int MAX_MAILS = 1000;

	/** Per phase: the names of the systems by ID, and their times by mail ID, in order of start. */
	private final List<Map<String, String>> names = new ArrayList<Map<String, String>>();
	private final List<Map<String, Map<String, TimeEntry>>> times = new ArrayList<Map<String, Map<String, TimeEntry>>>();

	public RuntimeMonitor() {
		// One map per phase, so the phase constants double as list indexes. Any other phase value
		// throws IndexOutOfBoundsException.
		for (int phase = PRECHECK; phase <= POSTCHECK; phase++) {
			names.add(new LinkedHashMap<String, String>());
			times.add(new LinkedHashMap<String, Map<String, TimeEntry>>());
		}
	}

	/**
	 * Starts timing the given system of the given phase with a mail; the caller calls
	 * updateTime() on the entry when the system is done with it.
	 */
	public synchronized TimeEntry start(int phase, String systemId, String systemName, String mailID) {
		// The latest name wins, while the system keeps the position of its first start.
		names.get(phase).put(systemId, systemName);
		Map<String, TimeEntry> systemTimes = times.get(phase).get(systemId);
		if (systemTimes == null) {
			// Insertion-ordered and capped: adding the 1001st mail drops the one started earliest.
			// The map is synchronized, and getTimes holds its lock while copying it.
			systemTimes = Collections.synchronizedMap(new LinkedHashMap<String, TimeEntry>() {
				protected boolean removeEldestEntry(Map.Entry<String, TimeEntry> eldest) {
					return size() > MAX_MAILS;
				}
			});
			times.get(phase).put(systemId, systemTimes);
		}
		TimeEntry entry = new TimeEntry(mailID, System.currentTimeMillis());
		// Removing first moves a restarted mail to the end. A plain put would keep its old place
		// and let it be dropped as if it were oldest.
		systemTimes.remove(mailID);
		systemTimes.put(mailID, entry);
		return entry;
	}

	public TimeData getPreCheckData() {
		return getData(PRECHECK);
	}

	public TimeData getFilterData() {
		return getData(FILTER);
	}

	public TimeData getPostCheckData() {
		return getData(POSTCHECK);
	}

	public Map<String, TimeEntry> getPreCheckTimes(String systemId) {
		return getTimes(PRECHECK, systemId);
	}

	public Map<String, TimeEntry> getFilterTimes(String systemId) {
		return getTimes(FILTER, systemId);
	}

	public Map<String, TimeEntry> getPostCheckTimes(String systemId) {
		return getTimes(POSTCHECK, systemId);
	}

	/**
	 * A copy of the times of one system by mail ID; empty for a system that was never timed.
	 */
	private synchronized Map<String, TimeEntry> getTimes(int phase, String systemId) {
		Map<String, TimeEntry> systemTimes = times.get(phase).get(systemId);
		if (systemTimes == null)
			return new LinkedHashMap<String, TimeEntry>();
		// Copying iterates the map, which a synchronized map only guards while its lock is held.
		synchronized (systemTimes) {
			return new LinkedHashMap<String, TimeEntry>(systemTimes);
		}
	}

	/**
	 * The systems of one phase with their times and the average of their finished times.
	 */
	private synchronized TimeData getData(int phase) {
		String[] ids = names.get(phase).keySet().toArray(new String[0]);
		String[] systemNames = new String[ids.length];
		TimeEntry[][] systemTimes = new TimeEntry[ids.length][];
		double[] averages = new double[ids.length];
		for (int i = 0; i < ids.length; i++) {
			systemNames[i] = names.get(phase).get(ids[i]);
			systemTimes[i] = getTimes(phase, ids[i]).values().toArray(new TimeEntry[0]);
			int finished = 0;
			for (TimeEntry entry : systemTimes[i]) {
				if (entry.isFinished()) {
					// Only finished entries count, and with none the average stays 0. Example: 10
					// ms, 30 ms and one unfinished entry give 20.
					averages[i] += entry.getTime();
					finished++;
				}
			}
			if (finished > 0)
				averages[i] /= finished;
		}
		return new TimeData(ids, systemNames, systemTimes, averages);
	}
}

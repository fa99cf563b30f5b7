package ch.ethz.dcg.spamato.activity;

import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.spamato.activity.runtime.RuntimeMonitor;
import ch.ethz.dcg.spamato.base.common.filter.Decision;
import ch.ethz.dcg.spamato.base.common.filter.FilterProcessResult;
import ch.ethz.dcg.spamato.base.common.filter.FilterResult;
import ch.ethz.dcg.spamato.base.common.filter.PostChecker;

import java.util.Hashtable;

/**
 * The activity plugin: it holds the runtime monitor that the core reports to, and the
 * fingerprint cache. After each check, the fingerprints that the filter results carry
 * ("hash=true|false", several separated by commas) are learned with the mail's verdict.
 */
public class ActivityManager implements PostChecker {
	private final PluginContext context;
	private final RuntimeMonitor monitor = new RuntimeMonitor();

	/** The verdict (1.0 spam, 0.0 ham) and the time it was learned, by filter ID and fingerprint. */
	private final Hashtable<String, double[]> fingerprints = new Hashtable<String, double[]>();

	public ActivityManager(PluginContext context) {
		this.context = context;
	}

	public RuntimeMonitor getProcessMonitor() {
		return monitor;
	}

	/**
	 * The verdict learned for the fingerprint of the filter, 1.0 (spam) or 0.0 (ham), if it was
	 * learned less than maxAge milliseconds ago; -1 otherwise.
	 */
	public double getFromFingerprintCache(String filterID, String fingerprint, long maxAge) {
		// Keys join filter ID and fingerprint with a space, in the same format handlePostCheck
		// stores.
		double[] entry = fingerprints.get(filterID + " " + fingerprint);
		// A maxAge of zero or less always misses. Example: an entry learned 5000 ms ago is
		// returned for maxAge 6000 but not for 5000.
		if (entry == null || System.currentTimeMillis() - entry[1] >= maxAge)
			return -1;
		return entry[0];
	}

	public void handlePostCheck(FilterProcessResult filterProcessResult, Decision decision, boolean firedBefore, boolean finished) {
		// Checks that did not finish teach nothing.
		if (!finished)
			return;
		double verdict = filterProcessResult.getTotalDecision().isSpam() ? 1.0 : 0.0;
		for (FilterResult result : filterProcessResult.getFilterResults()) {
			if (result.getFingerprints() == null)
				continue;
			for (String fingerprint : result.getFingerprints().split(",")) {
				// Only the part before "=" is kept. "ab12=true" stores "ab12" with the mail's
				// total verdict, not with the true or false it carries. A later mail overwrites
				// the entry.
				String hash = fingerprint.split("=")[0].trim();
				if (hash.length() > 0)
					fingerprints.put(result.getID() + " " + hash, new double[] {verdict, System.currentTimeMillis()});
			}
		}
	}

	public String getPostCheckerID() {
		return context.getKey();
	}

	public String getPostCheckerName() {
		return context.getName();
	}
}

package ch.ethz.dcg.spamato.trooth.client.config;

import java.io.File;

/**
 * The settings of the trust processor: the trust of an unknown voter, the highest trust, how
 * much trust an agreeing voter wins and a disagreeing one loses, the file of the trust list, and
 * after how long without a vote a voter is forgotten.
 */
public class TroothClientConfig {
	private final int defaultTrust;
	private final int maxTrust;
	private final int awardStep;
	private final int punishStep;
	private final File trustListFile;
	private final long maxAgeMillis;

	/**
	 * No checks are made here. TroothClientProcessor clamps trust to [0, maxTrust], subtracts
	 * punishStep, and, when saving, drops voters whose last vote is more than maxAgeMillis old.
	 */
	public TroothClientConfig(int defaultTrust, int maxTrust, int awardStep, int punishStep, File trustListFile, long maxAgeMillis) {
		this.defaultTrust = defaultTrust;
		this.maxTrust = maxTrust;
		this.awardStep = awardStep;
		this.punishStep = punishStep;
		this.trustListFile = trustListFile;
		this.maxAgeMillis = maxAgeMillis;
	}

	public int getDefaultTrust() {
		return defaultTrust;
	}

	public int getMaxTrust() {
		return maxTrust;
	}

	public int getAwardStep() {
		return awardStep;
	}

	public int getPunishStep() {
		return punishStep;
	}

	public File getTrustListFile() {
		return trustListFile;
	}

	public long getMaxAgeMillis() {
		return maxAgeMillis;
	}
}

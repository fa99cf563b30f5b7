package ch.ethz.dcg.spamato.trooth.client;

import ch.ethz.dcg.spamato.trooth.client.config.TroothClientConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The user's trust in the other voters of the network. A voter who voted as the user did (the
 * reporters of a mail the user reports, the revokers of one the user revokes) wins trust, up to
 * the highest trust; one who voted the other way loses trust, down to 0. A check counts the most
 * trusted voters only. The list is kept in a file as "voter=trust,last vote"; voters without a
 * vote for longer than the maximum age are forgotten.
 */
public class TroothClientProcessor {
	private final TroothClientConfig config;

	/** trust and time of the last vote by voter */
	private final Map<String, long[]> voters = new HashMap<String, long[]>();

	public TroothClientProcessor(TroothClientConfig config) {
		this.config = config;
	}

	/** Reads the trust list; a missing file is an empty list. */
	public synchronized void loadFromFile() throws IOException {
		// Cleared first, so a missing file leaves no old entries; a parse failure can leave the
		// entries read before it.
		voters.clear();
		if (!config.getTrustListFile().exists())
			return;
		Properties stored = new Properties();
		InputStream in = new FileInputStream(config.getTrustListFile());
		try {
			stored.load(in);
		} finally {
			in.close();
		}
		try {
			for (String voter : stored.stringPropertyNames()) {
				// Each value must be two decimal longs, "trust,last vote"; extra fields are
				// ignored. A missing comma (index out of bounds) or a non-number becomes the
				// IOException below.
				String[] value = stored.getProperty(voter).split(",");
				voters.put(voter, new long[] {Long.parseLong(value[0]), Long.parseLong(value[1])});
			}
		} catch (RuntimeException e) {
			throw new IOException("Unreadable trust list " + config.getTrustListFile(), e);
		}
	}

	public synchronized void saveToFile() throws IOException {
		Properties stored = new Properties();
		// Voters older than this cutoff are left out of the file but stay in memory until the next
		// load.
		long oldest = System.currentTimeMillis() - config.getMaxAgeMillis();
		for (Map.Entry<String, long[]> voter : voters.entrySet()) {
			if (voter.getValue()[1] >= oldest)
				stored.setProperty(voter.getKey(), voter.getValue()[0] + "," + voter.getValue()[1]);
		}
		// Opening the stream truncates the old file before the new content is written.
		OutputStream out = new FileOutputStream(config.getTrustListFile());
		try {
			stored.store(out, "trust in the voters of the Earlgrey network: trust, last vote");
		} finally {
			out.close();
		}
	}

	public synchronized void reset() {
		voters.clear();
	}

	public synchronized void dispose() {
		voters.clear();
	}

	private long getTrust(String voter) {
		long[] entry = voters.get(voter);
		// An unknown voter gets the default trust and is not added to the map.
		return (entry == null ? config.getDefaultTrust() : entry[0]);
	}

	private void changeTrust(String voter, int change) {
		// Clamped to [0, maxTrust]; with max 100, trust 95 plus award 10 gives 100, trust 3 minus
		// punish 5 gives 0. The time stored is the last vote that saveToFile checks for expiry.
		long trust = Math.max(0, Math.min(config.getMaxTrust(), getTrust(voter) + change));
		voters.put(voter, new long[] {trust, System.currentTimeMillis()});
	}

	/**
	 * The reporters and revokers among the topX most trusted voters, with the average trust of
	 * each side.
	 */
	public synchronized TroothClientResult evaluateCheck(VoterList voterList, int topX) {
		List<Object[]> all = new ArrayList<Object[]>();
		for (String voter : voterList.getReporters())
			all.add(new Object[] {getTrust(voter), Boolean.TRUE});
		for (String voter : voterList.getRevokers())
			all.add(new Object[] {getTrust(voter), Boolean.FALSE});
		// Highest trust first. The elements are Longs because getTrust returns long;
		// Collections.sort is stable, so ties keep reporters ahead of revokers.
		Collections.sort(all, (a, b) -> Long.compare((Long) b[0], (Long) a[0]));
		int reporters = 0, revokers = 0;
		long reporterTrust = 0, revokerTrust = 0;
		// A topX above the voter count takes all; a negative topX makes subList throw.
		for (Object[] voter : all.subList(0, Math.min(topX, all.size()))) {
			if ((Boolean) voter[1]) {
				reporters++;
				reporterTrust += (Long) voter[0];
			} else {
				revokers++;
				revokerTrust += (Long) voter[0];
			}
		}
		// Integer averages, truncated: trusts 10, 7 and 6 give 23 / 3 = 7. A side with no voters
		// gets 0.
		return new TroothClientResult(reporters, reporters == 0 ? 0 : (int) (reporterTrust / reporters), revokers,
				revokers == 0 ? 0 : (int) (revokerTrust / revokers));
	}

	/** The user reported a mail: its reporters agree, its revokers do not. */
	public synchronized void handleReport(VoterList voterList) {
		// A voter on both lists is awarded and then punished, each change clamped on its own.
		for (String voter : voterList.getReporters())
			changeTrust(voter, config.getAwardStep());
		for (String voter : voterList.getRevokers())
			changeTrust(voter, -config.getPunishStep());
	}

	/** The user revoked a mail: its revokers agree, its reporters do not. */
	public synchronized void handleRevoke(VoterList voterList) {
		for (String voter : voterList.getRevokers())
			changeTrust(voter, config.getAwardStep());
		for (String voter : voterList.getReporters())
			changeTrust(voter, -config.getPunishStep());
	}
}

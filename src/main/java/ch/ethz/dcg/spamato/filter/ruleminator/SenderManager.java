package ch.ethz.dcg.spamato.filter.ruleminator;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.spamato.factory.common.Mail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The known senders with their trust: a sender of a ham or revoked mail is added with trust 1,
 * and each further such mail adds 1; a sender of a spam or reported mail is removed. A sender
 * whose trust reaches trust.threshold is trusted. The list is kept in a file of the plugin dir.
 * Iterating it needs the manager's lock.
 */
public class SenderManager implements Iterable<Map.Entry<String, Integer>> {
	public static final String TRUST_THRESHOLD = "trust.threshold";
	public static final String MIN_SENDERS = "trust.minsenders";

	private final TreeMap<String, Integer> senders = new TreeMap<String, Integer>();
	private final File file;
	private final Configuration config;

	public SenderManager(File file, Configuration config) throws IOException {
		this.file = file;
		this.config = config;
		if (file.exists()) {
			Properties stored = new Properties();
			InputStream in = new FileInputStream(file);
			try {
				stored.load(in);
			} finally {
				in.close();
			}
			// Integer.valueOf throws on a value that is not a number, so one bad line in the file
			// stops the manager from being built.
			for (String sender : stored.stringPropertyNames())
				senders.put(sender, Integer.valueOf(stored.getProperty(sender)));
		}
	}

	/** The address of the sender of a mail, lower case, without its name. */
	public static String getSender(Mail mail) {
		// A missing From becomes "", which addSender ignores.
		String from = (mail.getFrom() == null ? "" : mail.getFrom());
		int start = from.lastIndexOf('<');
		int end = from.lastIndexOf('>');
		// The last '<' and '>' are used: "Name <User@Host>" gives "user@host". Text without such a
		// pair is kept whole.
		if (start >= 0 && end > start)
			from = from.substring(start + 1, end);
		return from.trim().toLowerCase();
	}

	public synchronized void addSender(String sender) {
		// Without this check, the empty sender would gather trust from every mail that has no
		// From.
		if (sender.length() == 0)
			return;
		Integer trust = senders.get(sender);
		senders.put(sender, trust == null ? 1 : trust + 1);
		// Every change rewrites the whole file while the lock is held.
		save();
	}

	public synchronized void removeSender(String sender) {
		if (senders.remove(sender) != null)
			save();
	}

	public synchronized int getNumberOfSenders() {
		return senders.size();
	}

	public synchronized boolean isTrusted(String sender) {
		Integer trust = senders.get(sender);
		// The threshold is read on each call, so a config change applies at once. A value that is
		// not a number throws.
		return trust != null && trust >= Integer.parseInt(config.get(TRUST_THRESHOLD));
	}

	/** Whether enough senders are known for "sender is not trusted" to mean something. */
	public synchronized boolean hasEnoughSenders() {
		// With the default of 10, fewer than 10 known senders gives false.
		return senders.size() >= Integer.parseInt(config.get(MIN_SENDERS));
	}

	public Iterator<Map.Entry<String, Integer>> iterator() {
		// Neither synchronized nor a copy. Callers must hold the manager's lock while iterating,
		// or a concurrent add can throw ConcurrentModificationException.
		return senders.entrySet().iterator();
	}

	/**
	 * Called with the lock held. The map is already changed when a write fails, and the failure
	 * reaches the caller of addSender or removeSender unchecked.
	 */
	private void save() {
		Properties stored = new Properties();
		for (Map.Entry<String, Integer> sender : senders.entrySet())
			stored.setProperty(sender.getKey(), sender.getValue().toString());
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				stored.store(out, "known senders and their trust");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Unable to save the known senders to " + file, e);
		}
	}
}

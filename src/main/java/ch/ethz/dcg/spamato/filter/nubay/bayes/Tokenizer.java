package ch.ethz.dcg.spamato.filter.nubay.bayes;

import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.filter.nubay.NuBayConfig;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a mail into its words, lower case: runs of letters, digits, '$', '-' and apostrophes.
 * The body counts up to the configured maximum size; the header only when the configuration
 * includes it; the tags of an HTML body are stripped when the configuration says so. Not thread
 * safe: reset and the iteration belong to one caller at a time.
 */
public class Tokenizer implements Iterator<String> {
	/**
	 * Apostrophes and hyphens count as word characters; hasNext trims them off the ends, so
	 * "--don't--" yields "don't".
	 */
	private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}$'-]+");
	private static final Pattern TAG = Pattern.compile("<[^>]*>");

	private final NuBayConfig config;
	private Matcher words;
	private String next;

	public Tokenizer(NuBayConfig config) {
		this.config = config;
		// Starts with an empty text, so hasNext is false until a mail is given.
		reset(null);
	}

	public void reset(Mail mail) {
		StringBuilder text = new StringBuilder();
		if (mail != null) {
			if (config.isIncludeHeader()) {
				if (mail.getHeader() == null || "N/A".equals(mail.getHeader()))
					text.append(mail.getFrom()).append('\n').append(mail.getTo()).append('\n').append(mail.getSubject()).append('\n');
				else
					text.append(mail.getHeader()).append('\n');
			}
			String body = (mail.getBody() == null ? "" : mail.getBody());
			// Cut before tags are stripped, so a tag split at the limit lacks its '>' and its text
			// stays in.
			if (body.length() > config.getMaxBodySize())
				body = body.substring(0, config.getMaxBodySize());
			if (config.isStripHTML() && mail.isHTMLEncoding())
				body = TAG.matcher(body).replaceAll(" ").replace("&nbsp;", " ").replace("&amp;", "&");
			text.append(body);
		}
		words = WORD.matcher(text.toString().toLowerCase());
		next = null;
	}

	public boolean hasNext() {
		while (next == null && words.find()) {
			// A match of only apostrophes and hyphens trims to empty and is skipped.
			String word = words.group().replaceAll("^['-]+|['-]+$", "");
			if (word.length() > 0)
				next = word;
		}
		return next != null;
	}

	public String next() {
		if (!hasNext())
			throw new NoSuchElementException();
		String word = next;
		next = null;
		return word;
	}
}

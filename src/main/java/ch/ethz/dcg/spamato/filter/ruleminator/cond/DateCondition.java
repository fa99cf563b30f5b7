/*
 * Reads the mail's sent date by trying three mail date formats in turn, then compares it with the
 * start of the configured day, which is parsed in the default time zone because DAY_FORMAT names
 * no zone.
 */
package ch.ethz.dcg.spamato.filter.ruleminator.cond;

import ch.ethz.dcg.spamato.factory.common.Mail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Matches mails sent before (or after) a day, given as yyyy-MM-dd. A mail without a readable
 * date does not match.
 */
public class DateCondition extends Condition {
	public static final String DAY_FORMAT = "yyyy-MM-dd";
	/**
	 * Tried in order and the first that parses wins: with weekday and seconds, without weekday,
	 * then with weekday but no seconds.
	 */
	private static final String[] MAIL_DATE_FORMATS = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z"};

	protected boolean before;
	protected String day;

	public DateCondition(boolean before, String day) {
		this.before = before;
		this.day = day;
	}

	public boolean isBefore() {
		return before;
	}

	public String getDay() {
		return day;
	}

	public boolean matches(Mail mail) {
		Date sent = parse(mail.getSentOn());
		if (sent == null)
			return false;
		try {
			Date limit = new SimpleDateFormat(DAY_FORMAT).parse(day);
			// After means not before, so a mail sent exactly at midnight starting the day counts
			// as after, while before is strict.
			return before ? sent.before(limit) : !sent.before(limit);
		} catch (ParseException e) {
			return false;
		}
	}

	private static Date parse(String date) {
		if (date == null)
			return null;
		for (String format : MAIL_DATE_FORMATS) {
			try {
				// Locale.US so that English day and month names parse whatever the default locale
				// is.
				return new SimpleDateFormat(format, Locale.US).parse(date.trim());
			} catch (ParseException e) {
				// the next format
			}
		}
		return null;
	}
}

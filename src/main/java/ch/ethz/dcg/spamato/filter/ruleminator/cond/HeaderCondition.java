package ch.ethz.dcg.spamato.filter.ruleminator.cond;

import ch.ethz.dcg.spamato.factory.common.Mail;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Compares the values of a header field of the mail (all lines of that name) with a value. A mail
 * without its header gives From, To, Subject and Date from its fields.
 */
public class HeaderCondition extends FieldCondition {
	protected String header;

	public HeaderCondition(String header, String operator, String value) {
		super(operator, value);
		this.header = header;
	}

	public String getHeader() {
		return header;
	}

	public boolean matches(Mail mail) {
		return matches(getValues(mail));
	}

	private Collection<String> getValues(Mail mail) {
		Collection<String> values = new ArrayList<String>();
		// "N/A" counts as a missing header, as null does. Then only From, To, Subject and Date
		// have values, and any other header gives an empty list.
		if (mail.getHeader() == null || "N/A".equals(mail.getHeader())) {
			String value = header.equalsIgnoreCase("From") ? mail.getFrom() : header.equalsIgnoreCase("To") ? mail.getTo()
					: header.equalsIgnoreCase("Subject") ? mail.getSubject() : header.equalsIgnoreCase("Date") ? mail.getSentOn() : null;
			if (value != null)
				values.add(value);
			return values;
		}
		// Folded continuation lines are joined first, so a value spread over several lines is
		// compared as one. Values keep their leading space, which the compare trims.
		for (String line : mail.getHeader().replaceAll("\r?\n[ \t]+", " ").split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(header))
				values.add(line.substring(colon + 1));
		}
		return values;
	}
}

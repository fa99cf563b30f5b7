package ch.ethz.dcg.spamato.filter.ruleminator.cond;

import ch.ethz.dcg.spamato.factory.common.Mail;

import java.util.Collections;

/**
 * Compares the body of the mail with a value.
 */
public class BodyCondition extends FieldCondition {
	public BodyCondition(String operator, String value) {
		super(operator, value);
	}

	public boolean matches(Mail mail) {
		// A missing body compares as empty text, and the body goes through the same value matching
		// as header values.
		return matches(Collections.singleton(mail.getBody() == null ? "" : mail.getBody()));
	}
}

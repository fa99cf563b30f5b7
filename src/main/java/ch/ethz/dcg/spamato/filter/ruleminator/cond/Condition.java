package ch.ethz.dcg.spamato.filter.ruleminator.cond;

import ch.ethz.dcg.spamato.factory.common.Mail;

/**
 * One condition of a rule, deciding on its part of a mail.
 */
public abstract class Condition {
	/**
	 * The mail must not be null: the subclasses call its getters without checking.
	 */
	public abstract boolean matches(Mail mail);
}

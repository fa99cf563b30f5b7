package ch.ethz.dcg.spamato.base.common.filter;

import ch.ethz.dcg.spamato.factory.common.Mail;

/**
 * Sees each mail before the filters do; a veto in its result ends the check (the mail was meant
 * for the pre-checker, e.g. a configuration mail, and is not spam).
 */
public interface PreChecker {
	/**
	 * May return null, which the core takes as no veto.
	 */
	public PreCheckResult handlePreCheck(Mail mail, boolean firstCheck);

	public String getPreCheckerID();

	public String getPreCheckerName();
}

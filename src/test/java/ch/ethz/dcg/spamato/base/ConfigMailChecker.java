package ch.ethz.dcg.spamato.base;

import ch.ethz.dcg.spamato.base.common.filter.Decision;
import ch.ethz.dcg.spamato.base.common.filter.FilterProcessResult;
import ch.ethz.dcg.spamato.base.common.filter.PostChecker;
import ch.ethz.dcg.spamato.base.common.filter.PreCheckResult;
import ch.ethz.dcg.spamato.base.common.filter.PreChecker;
import ch.ethz.dcg.spamato.factory.common.Mail;

/**
 * A test pre- and post-checker: it vetoes mails with the subject "config" and keeps the last
 * check it was told of.
 */
public class ConfigMailChecker implements PreChecker, PostChecker {
	/**
	 * Stays null until the first post-check.
	 */
	public FilterProcessResult lastCheck;

	/**
	 * firstCheck is ignored, so checks and rechecks are vetoed alike.
	 */
	public PreCheckResult handlePreCheck(Mail mail, boolean firstCheck) {
		// Only an exact "config" subject vetoes. Comparing from the literal makes a null subject
		// give false.
		return new PreCheckResult("config", "config".equals(mail.getSubject()), "Config");
	}

	public void handlePostCheck(FilterProcessResult result, Decision decision, boolean firedBefore, boolean finished) {
		lastCheck = result;
	}

	public String getPreCheckerID() {
		return "config";
	}

	public String getPreCheckerName() {
		return "Config";
	}

	public String getPostCheckerID() {
		return "config";
	}

	public String getPostCheckerName() {
		return "Config";
	}
}

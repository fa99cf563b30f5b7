/*
 * Carries one check of a mail to the post-checkers. SpamatoCore builds it after the filters ran,
 * with the results in filter order and the same Decision it also passes to handlePostCheck(). The
 * fields are set once, but the results collection is returned as held, not copied.
 */
package ch.ethz.dcg.spamato.base.common.filter;

import ch.ethz.dcg.spamato.factory.common.Mail;

import java.util.Collection;

/**
 * Everything one check of a mail gave: the results of the filters and the total decision.
 */
public class FilterProcessResult {
	private final Mail mail;
	private final boolean firstCheck;
	private final Collection<FilterResult> filterResults;
	private final Decision totalDecision;

	public FilterProcessResult(Mail mail, boolean firstCheck, Collection<FilterResult> filterResults, Decision totalDecision) {
		this.mail = mail;
		this.firstCheck = firstCheck;
		this.filterResults = filterResults;
		this.totalDecision = totalDecision;
	}

	public Mail getMail() {
		return mail;
	}

	public boolean isFirstCheck() {
		return firstCheck;
	}

	public Collection<FilterResult> getFilterResults() {
		return filterResults;
	}

	public Decision getTotalDecision() {
		return totalDecision;
	}
}

package ch.ethz.dcg.spamato.base.common.filter;

/**
 * Is told the outcome of each check of a mail. finished is true once all filters have answered;
 * firedBefore is true when it was already told of this check before.
 */
public interface PostChecker {
	/**
	 * The core calls this with firedBefore false and finished true and logs what it throws.
	 */
	public void handlePostCheck(FilterProcessResult filterProcessResult, Decision decision, boolean firedBefore, boolean finished);

	public String getPostCheckerID();

	public String getPostCheckerName();
}

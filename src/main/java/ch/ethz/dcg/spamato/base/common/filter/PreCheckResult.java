package ch.ethz.dcg.spamato.base.common.filter;

/**
 * The answer of a pre-checker: whether it vetoes the check of the mail, and why.
 */
public class PreCheckResult {
	private final String id;
	private final boolean veto;
	private final String name;
	private final String comment;

	public PreCheckResult(String id, boolean veto, String name) {
		// The comment stays null.
		this(id, veto, name, null);
	}

	public PreCheckResult(String id, boolean veto, String name, String comment) {
		this.id = id;
		this.veto = veto;
		this.name = name;
		this.comment = comment;
	}

	public boolean isVeto() {
		return veto;
	}

}

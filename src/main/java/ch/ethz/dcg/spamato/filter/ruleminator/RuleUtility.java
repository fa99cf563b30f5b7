package ch.ethz.dcg.spamato.filter.ruleminator;

/**
 * The texts of the page for the evaluation types (0 all, 1 any) and the results (1 spam, 0 no
 * spam) of a rule.
 */
public class RuleUtility {
	/**
	 * Indexed by the number stored in a rule: 0 is "all", 1 is "any".
	 */
	private static final String[] EVAL_TYPES = {"all", "any"};
	private static final String[] RESULTS = {"no spam", "spam"};

	public static String getEvalType(int evalType) {
		// Any number but 0 shows as "any", so the index never leaves the array.
		return EVAL_TYPES[evalType == 0 ? 0 : 1];
	}

	public static int getEvalType(String text) {
		// Any text but "all", null included, gives 1.
		return EVAL_TYPES[0].equals(text) ? 0 : 1;
	}

	public static String getResult(int result) {
		// Any number but 1 shows as "no spam".
		return RESULTS[result == 1 ? 1 : 0];
	}

	public static int getResult(String text) {
		return RESULTS[1].equals(text) ? 1 : 0;
	}
}

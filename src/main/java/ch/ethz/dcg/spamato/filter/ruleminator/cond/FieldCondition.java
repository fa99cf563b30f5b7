package ch.ethz.dcg.spamato.filter.ruleminator.cond;

import java.util.Collection;

/**
 * A condition that compares a text of the mail with a value, ignoring case.
 */
public abstract class FieldCondition extends Condition {
	public static final String[] OPERATORS = {"contains", "does not contain", "is", "is not", "starts with", "ends with"};

	protected String operator;
	protected String value;

	protected FieldCondition(String operator, String value) {
		this.operator = operator;
		this.value = value;
	}

	public String getOperator() {
		return operator;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Whether the texts meet the operator: for "does not contain" and "is not", none of them may
	 * contain or be the value; for the others, one of them must.
	 */
	protected boolean matches(Collection<String> texts) {
		// The negated operators run the same test as their positive partner, and the result is
		// flipped at the return.
		boolean negated = operator.equals(OPERATORS[1]) || operator.equals(OPERATORS[3]);
		String wanted = value.toLowerCase();
		for (String text : texts) {
			String candidate = text.trim().toLowerCase();
			boolean match;
			// "is" and "is not" fall to the last branch, which also trims the value. An operator
			// not in OPERATORS falls there too and behaves like "is".
			if (operator.equals(OPERATORS[0]) || operator.equals(OPERATORS[1]))
				match = candidate.contains(wanted);
			else if (operator.equals(OPERATORS[4]))
				match = candidate.startsWith(wanted);
			else if (operator.equals(OPERATORS[5]))
				match = candidate.endsWith(wanted);
			else
				match = candidate.equals(wanted.trim());
			if (match)
				return !negated;
		}
		// With no texts at all, the negated operators match and the others do not.
		return negated;
	}
}

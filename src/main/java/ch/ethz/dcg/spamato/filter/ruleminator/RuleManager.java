package ch.ethz.dcg.spamato.filter.ruleminator;

import ch.ethz.dcg.spamato.filter.ruleminator.cond.HeaderCondition;
import ch.ethz.dcg.spamato.filter.ruleminator.cond.SenderCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * The rules of the filter, in the order they are tried. Callers that change the rules lock the
 * manager.
 */
public class RuleManager {
	private final Vector<Rule> rules = new Vector<Rule>();

	public RuleManager() {
	}

	public void addRule(Rule rule) {
		rules.add(rule);
	}

	public void removeAllRules() {
		rules.clear();
	}

	/** A copy of the rules in their order. */
	public Iterable<Rule> getAllRulesIter() {
		// A copy, so callers may iterate while rules are added or cleared.
		return new ArrayList<Rule>(rules);
	}

	/** A copy of the rules sorted by name. */
	public Iterable<Rule> getNameSortedAllRulesIter() {
		List<Rule> sorted = new ArrayList<Rule>(rules);
		Collections.sort(sorted, new Comparator<Rule>() {
			public int compare(Rule rule1, Rule rule2) {
				// String.valueOf turns a null name into "null", which then sorts as that text
				// instead of throwing.
				return String.valueOf(rule1.getName()).compareToIgnoreCase(String.valueOf(rule2.getName()));
			}
		});
		return sorted;
	}

	/**
	 * The rules a new rule set starts with: mail from trusted senders is no spam; mail that a
	 * server before marked as spam is spam.
	 */
	public Vector<Rule> getDefaultRules() {
		Vector<Rule> defaults = new Vector<Rule>();
		// Result 0 (no spam) with evaluation 1 (any), based on a single sender condition.
		Rule trusted = new Rule("Mail from trusted senders", 0, 1);
		trusted.add(new SenderCondition(true));
		defaults.add(trusted);
		// Result 1 (spam) when any one of the three header checks matches.
		Rule marked = new Rule("Marked as spam", 1, 1);
		marked.add(new HeaderCondition("X-Spam-Flag", "is", "YES"));
		marked.add(new HeaderCondition("Subject", "starts with", "[SPAM]"));
		marked.add(new HeaderCondition("Subject", "starts with", "***SPAM***"));
		defaults.add(marked);
		return defaults;
	}
}

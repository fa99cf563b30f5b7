/*
 * Checks whether a mail meets at least one condition of a rule. visit stores the outcome and
 * getResult returns it; the result is false until visit has run.
 */
package ch.ethz.dcg.spamato.filter.ruleminator.eval;

import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.filter.ruleminator.Rule;
import ch.ethz.dcg.spamato.filter.ruleminator.cond.Condition;

import java.util.Iterator;

public class AnyEvaluator implements Evaluator {

	protected boolean result = false;
	protected Mail mail;

	public AnyEvaluator(Mail mail) {
		this.mail = mail;
	}

	public void visit(Rule rule) {
		Iterator<Condition> iter = rule.getConditionsIter();

		boolean anyMatches = false;
		Condition condition;
		// Stops at the first match, so a rule with no conditions yields false.
		while (!anyMatches && iter.hasNext()) {
			condition = iter.next();
			anyMatches = condition.matches(mail);
		}

		this.result = anyMatches;
	}

	public boolean getResult() {
		return this.result;
	}

}

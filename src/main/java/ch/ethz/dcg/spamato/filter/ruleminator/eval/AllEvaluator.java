/*
 * Checks whether a mail meets every condition of a rule. visit stores the outcome and getResult
 * returns it; the result is false until visit has run.
 */
package ch.ethz.dcg.spamato.filter.ruleminator.eval;

import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.filter.ruleminator.Rule;
import ch.ethz.dcg.spamato.filter.ruleminator.cond.Condition;

import java.util.Iterator;

public class AllEvaluator implements Evaluator {

	protected boolean result = false;
	protected Mail mail;

	public AllEvaluator(Mail mail) {
		this.mail = mail;
	}

	public void visit(Rule rule) {
		Iterator<Condition> iter = rule.getConditionsIter();

		boolean matches = true;
		Condition condition;
		// Stops at the first failing condition, so a rule with no conditions counts as matching.
		while (matches && iter.hasNext()) {
			condition = iter.next();
			matches = condition.matches(mail);
		}

		this.result = matches;
	}

	public boolean getResult() {
		return this.result;
	}

}

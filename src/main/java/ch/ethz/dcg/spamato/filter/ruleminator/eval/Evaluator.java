/*
 * Implementations evaluate a rule in visit and report the outcome through getResult afterwards.
 */
package ch.ethz.dcg.spamato.filter.ruleminator.eval;

import ch.ethz.dcg.spamato.filter.ruleminator.Rule;

public interface Evaluator {

	public abstract void visit(Rule rule);

	public abstract boolean getResult();

}

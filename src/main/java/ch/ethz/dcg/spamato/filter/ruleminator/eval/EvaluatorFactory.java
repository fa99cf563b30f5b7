package ch.ethz.dcg.spamato.filter.ruleminator.eval;

import ch.ethz.dcg.spamato.factory.common.Mail;

public class EvaluatorFactory {
	
	/**
	 * Uses the same codes as RuleConverter, where 0 is "all" and 1 is "any".
	 */
	public static Evaluator createEvaluator(int evalType, Mail mail) {
		// 0 selects "all conditions must match", anything else "any condition"
		if (evalType == 0) {
			return new AllEvaluator(mail);
		}
		return new AnyEvaluator(mail);		
	}

}

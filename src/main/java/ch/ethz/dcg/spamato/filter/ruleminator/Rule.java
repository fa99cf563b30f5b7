package ch.ethz.dcg.spamato.filter.ruleminator;

import ch.ethz.dcg.spamato.filter.ruleminator.cond.Condition;
import ch.ethz.dcg.spamato.filter.ruleminator.eval.Evaluator;

import java.util.Iterator;
import java.util.Vector;

/**
 * A named rule: its conditions, evaluated all (0) or any (1) of them, and the result it gives a
 * mail it matches, spam (1) or no spam (0).
 */
public class Rule implements Cloneable {
	private String name;
	private int result;
	private int evaluationType;
	private Vector<Condition> conditions = new Vector<Condition>();

	public Rule() {
	}

	public Rule(String name, int result, int evaluationType) {
		this.name = name;
		this.result = result;
		this.evaluationType = evaluationType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public int getEvaluationType() {
		return evaluationType;
	}

	public void setEvaluationType(int evaluationType) {
		this.evaluationType = evaluationType;
	}

	public void add(Condition condition) {
		conditions.add(condition);
	}

	public Iterator<Condition> getConditionsIter() {
		return conditions.iterator();
	}

	public int getConditionsCount() {
		return conditions.size();
	}

	public Condition getCondition(int index) {
		return conditions.get(index);
	}

	public void accept(Evaluator evaluator) {
		// The evaluator receives this rule and decides how its conditions and evaluation type
		// apply.
		evaluator.visit(this);
	}

	/**
	 * A copy with its own list of the (unchanging) conditions.
	 */
	public Object clone() {
		try {
			Rule clone = (Rule) super.clone();
			// The clone shares the Condition objects but not the list, so adding or removing
			// conditions on it leaves the original rule unchanged.
			clone.conditions = new Vector<Condition>(conditions);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}

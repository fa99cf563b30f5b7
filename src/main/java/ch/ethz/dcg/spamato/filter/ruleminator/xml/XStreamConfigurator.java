/*
 * Prepares an XStream instance for the rule XML format by giving short element names to the rule,
 * rule set and condition classes and by registering the three custom converters. configure must
 * run on an instance before it reads or writes rules.
 */
package ch.ethz.dcg.spamato.filter.ruleminator.xml;

import ch.ethz.dcg.spamato.filter.ruleminator.Rule;
import ch.ethz.dcg.spamato.filter.ruleminator.RuleManager;
import ch.ethz.dcg.spamato.filter.ruleminator.cond.BodyCondition;
import ch.ethz.dcg.spamato.filter.ruleminator.cond.BodyTypeCondition;
import ch.ethz.dcg.spamato.filter.ruleminator.cond.Condition;
import ch.ethz.dcg.spamato.filter.ruleminator.cond.DateCondition;
import ch.ethz.dcg.spamato.filter.ruleminator.cond.FieldCondition;
import ch.ethz.dcg.spamato.filter.ruleminator.cond.HeaderCondition;
import ch.ethz.dcg.spamato.filter.ruleminator.cond.SenderCondition;

import com.thoughtworks.xstream.XStream;

/**
 * Registers the aliases and converters used for the rule XML format.
 */
public class XStreamConfigurator {

	public static void configure(XStream xstream) {
		// RuleConverter names each condition element with this alias, and the class aliases below
		// fill its type attribute.
		xstream.alias("condition", Condition.class);
		xstream.alias("field", FieldCondition.class);
		xstream.alias("header", HeaderCondition.class);
		xstream.alias("bodyType", BodyTypeCondition.class);
		xstream.alias("body", BodyCondition.class);
		xstream.alias("sender", SenderCondition.class);
		xstream.alias("rule", Rule.class);
		xstream.alias("rules", RuleManager.class);
		xstream.alias("mailDate", DateCondition.class);
		
	    // Each converter gets this instance's mapper, so it writes and resolves the same aliases.
	    xstream.registerConverter(new RuleConverter(xstream.getMapper()));
	    xstream.registerConverter(new RuleSetConverter(xstream.getMapper()));
	    xstream.registerConverter(new SenderConditionConverter(xstream.getMapper()));
	}

}

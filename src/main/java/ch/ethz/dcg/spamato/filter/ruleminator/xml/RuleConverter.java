/*
 * Converts a Rule to and from XML for XStream. marshal writes name, result and evaluationType
 * elements, then one element per condition tagged with a type attribute naming its class.
 * unmarshal reads those children back in any order. The paired translate methods map the integer
 * result and evaluation type to words, and read unknown text as 0 (nospam) and 1 (any). The mapper
 * given at construction supplies the element and type names, so they follow the registered
 * aliases.
 */
package ch.ethz.dcg.spamato.filter.ruleminator.xml;

import ch.ethz.dcg.spamato.filter.ruleminator.Rule;
import ch.ethz.dcg.spamato.filter.ruleminator.cond.Condition;

import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Iterator;

public class RuleConverter implements Converter {

	protected Mapper mapper;

	public RuleConverter(Mapper mapper) {
		this.mapper = mapper;
	}

	public boolean canConvert(Class type) {
		return type.equals(Rule.class);
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		Rule rule = (Rule) source;

		writer.startNode("name");
			writer.setValue(rule.getName());
		writer.endNode();

		writer.startNode("result");
			writer.setValue(translateResult(rule.getResult()));
		writer.endNode();

		writer.startNode("evaluationType");
			writer.setValue(translateEvalType(rule.getEvaluationType()));
		writer.endNode();

		Condition cond;
		Iterator<Condition> iter = rule.getConditionsIter();
		while (iter.hasNext()) {
			cond = iter.next();
			// Each condition element is named with the Condition alias and carries the concrete
			// class alias in type, so unmarshal can pick the right class to convert into.
			writer.startNode(this.mapper.serializedClass(Condition.class));
				writer.addAttribute("type", this.mapper.serializedClass(cond.getClass()));
				context.convertAnother(cond);
			writer.endNode();
		}
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		Rule rule = new Rule();

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			if ("result".equals(reader.getNodeName())) {
				rule.setResult(translateResult(reader.getValue()));
			} else if ("evaluationType".equals(reader.getNodeName())) {
				rule.setEvaluationType(translateEvalType(reader.getValue()));
			} else if ("name".equals(reader.getNodeName())) {
				rule.setName(reader.getValue());
			} else if (this.mapper.serializedClass(Condition.class).equals(reader.getNodeName())) {
				Class conditionType = this.mapper.realClass(reader.getAttribute("type"));
				// Rejects an unknown alias, or a class that is not a Condition, before converting,
				// so the cast below cannot fail.
				if (conditionType == null || !Condition.class.isAssignableFrom(conditionType)) {
					throw new ConversionException("Not a condition type: " + reader.getAttribute("type"));
				}
				Condition curCondition = (Condition) context.convertAnother(rule, conditionType);
				rule.add(curCondition);
			}
			// Unrecognised child elements are skipped; each moveDown needs this moveUp to keep the
			// reader in step with the next sibling.
			reader.moveUp();
		}

		return rule;
	}

	/**
	 * Translate result constant into xml expression.
	 * @param value
	 */
	protected String translateResult(int value) {
		// Any value other than 1 is written as nospam.
		if (value == 1) {
			return "spam";
		}
		return "nospam";
	}
	
	/**
	 * Translate result xml expression into constant.
	 * @param text
	 */
	protected int translateResult(String text) {
		if ("spam".equals(text)) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * Translate evaluation type constant into xml expression.
	 * @param evalType
	 */
	protected String translateEvalType(int evalType) {
		if (evalType == 0) {
			return "all";
		}
		return "any";
	}

	/**
	 * Translate evaluation type xml expression into constant.
	 * @param text
	 */
	protected int translateEvalType(String text) {
		if ("all".equals(text)) {
			return 0;
		}
		return 1;
	}

}

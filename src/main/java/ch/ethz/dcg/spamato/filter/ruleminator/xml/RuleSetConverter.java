/*
 * Converts a RuleManager to and from XML as a flat list of rule elements. The contents of each
 * rule are left to the Rule converter through the marshalling context.
 */
package ch.ethz.dcg.spamato.filter.ruleminator.xml;

import ch.ethz.dcg.spamato.filter.ruleminator.Rule;
import ch.ethz.dcg.spamato.filter.ruleminator.RuleManager;

import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class RuleSetConverter implements Converter {

	protected Mapper mapper;

	public RuleSetConverter(Mapper mapper) {
		this.mapper = mapper;
	}

	public boolean canConvert(Class type) {
		return type.equals(RuleManager.class);
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		RuleManager manager = (RuleManager) source;

		for (Rule rule : manager.getAllRulesIter()) {
			// The element name comes from the mapper, so it follows whatever alias is registered
			// for Rule.
			writer.startNode(this.mapper.serializedClass(Rule.class));
				context.convertAnother(rule);
			writer.endNode();
		}
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		RuleManager manager = new RuleManager();

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// Every child is read as a Rule whatever its element name, and rules are added in
			// document order.
			Rule curRule = (Rule) context.convertAnother(manager, Rule.class);
			manager.addRule(curRule);
			reader.moveUp();
		}

		return manager;
	}

}

/*
 * Converts a SenderCondition to and from XML. marshal writes isVetoCondition as a conditionType
 * element, and unmarshal passes that element's boolean value to setConditionType.
 */
package ch.ethz.dcg.spamato.filter.ruleminator.xml;

import ch.ethz.dcg.spamato.filter.ruleminator.cond.SenderCondition;

import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class SenderConditionConverter implements Converter {

	protected Mapper mapper;

	public SenderConditionConverter(Mapper mapper) {
		this.mapper = mapper;
	}

	public boolean canConvert(Class type) {
		return type.equals(SenderCondition.class);
	}

	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        SenderCondition condition = (SenderCondition) source;

		writer.startNode("conditionType");
			// Written as true or false text so that Boolean.valueOf reads it back.
			writer.setValue(Boolean.toString(condition.isVetoCondition()));
		writer.endNode();
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // condition type stays false if no matching element is present
		SenderCondition condition = new SenderCondition(false);

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// Both element names are accepted; if both appear, the later one wins.
			if ("conditionType".equals(reader.getNodeName()) ||
				"isPreviousSender".equals(reader.getNodeName())) { // alternative element name
			    // Boolean.valueOf gives false for any text other than true (ignoring case), so
			    // malformed values fall back to false.
			    condition.setConditionType(Boolean.valueOf(reader.getValue()));
			}
			reader.moveUp();
		}

		return condition;
	}

}

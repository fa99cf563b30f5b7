package ch.ethz.dcg.spamato.filter.ruleminator.cond;

import ch.ethz.dcg.spamato.webconfig.HtmlWriter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;

/**
 * Turns conditions into the form values of the rule page and back. The values of condition i
 * are "i.field.0" to "i.field.3": the field chosen from FIELDS, the name of another header
 * (only for OTHER_HEADER), the operator or choice, and the value compared with.
 */
public class CndUtility {
	public static final String OTHER_HEADER = "Other header:";
	public static final String[] HEADER_FIELDS = {"Subject", "From", "To", "Cc", "Reply-To", OTHER_HEADER};
	public static final String SEPARATOR = "- - - - - - - -";
	public static final String BODY = "Body";
	public static final String BODY_TYPE = "Body type";
	public static final String DATE = "Date";
	public static final String SENDER = "Sender";

	/** The fields offered for a condition, in the order shown. */
	public static final String[] FIELDS = {"Subject", "From", "To", "Cc", "Reply-To", OTHER_HEADER, SEPARATOR,
			BODY, BODY_TYPE, DATE, SENDER};

	private static final String[] BODY_TYPES = {"HTML", "plain text"};
	private static final String[] DATE_CHOICES = {"is before", "is after"};
	private static final String[] SENDER_CHOICES = {"is trusted", "is not trusted"};

	/** A condition as its type (the XML alias) and its form values. */
	public static class KeyValues {
		public String type;
		public String[] values;

		public KeyValues(String type, String[] values) {
			this.type = type;
			this.values = values;
		}
	}

	public CndUtility() {
	}

	/** The condition type of a field of FIELDS; a header for anything else. */
	public static String getFieldType(String fieldName) {
		if (BODY.equals(fieldName))
			return "body";
		if (BODY_TYPE.equals(fieldName))
			return "bodyType";
		if (DATE.equals(fieldName))
			return "mailDate";
		if (SENDER.equals(fieldName))
			return "sender";
		return "header";
	}

	/** The condition type of a group of fields. */
	public static String getFieldType(String[] fieldNames) {
		// The array must not be empty; only its first name counts.
		return getFieldType(fieldNames[0]);
	}

	public static KeyValues getStringRepresentation(Condition condition) {
		if (condition instanceof HeaderCondition) {
			HeaderCondition header = (HeaderCondition) condition;
			// The check is case-sensitive, so "subject" shows as OTHER_HEADER with "subject" in
			// value 1.
			boolean listed = Arrays.asList(HEADER_FIELDS).contains(header.getHeader());
			return new KeyValues("header", new String[] {listed ? header.getHeader() : OTHER_HEADER, listed ? "" : header.getHeader(),
					header.getOperator(), header.getValue()});
		}
		if (condition instanceof BodyCondition) {
			BodyCondition body = (BodyCondition) condition;
			return new KeyValues("body", new String[] {BODY, "", body.getOperator(), body.getValue()});
		}
		if (condition instanceof BodyTypeCondition)
			return new KeyValues("bodyType", new String[] {BODY_TYPE, "", BODY_TYPES[((BodyTypeCondition) condition).isHtml() ? 0 : 1], ""});
		if (condition instanceof DateCondition) {
			DateCondition date = (DateCondition) condition;
			return new KeyValues("mailDate", new String[] {DATE, "", DATE_CHOICES[date.isBefore() ? 0 : 1], date.getDay()});
		}
		// Any other condition is taken to be a SenderCondition. A new condition type needs its own
		// branch above, or this cast throws ClassCastException.
		return new KeyValues("sender", new String[] {SENDER, "", SENDER_CHOICES[((SenderCondition) condition).isVetoCondition() ? 0 : 1], ""});
	}

	/**
	 * The condition the form values give; null when they give none (no values, no header name,
	 * a day that is not yyyy-MM-dd).
	 */
	public Condition fromStringRepresentation(KeyValues keyValues) {
		if (keyValues.values == null)
			return null;
		// Missing or null values read as "", and an unknown choice reads as the first choice, so
		// short arrays do not throw.
		String choice = value(keyValues.values, 2);
		String value = value(keyValues.values, 3);
		if ("body".equals(keyValues.type))
			return new BodyCondition(choice(FieldCondition.OPERATORS, choice), value);
		if ("bodyType".equals(keyValues.type))
			return new BodyTypeCondition(choice(BODY_TYPES, choice).equals(BODY_TYPES[0]));
		if ("sender".equals(keyValues.type))
			return new SenderCondition(choice(SENDER_CHOICES, choice).equals(SENDER_CHOICES[0]));
		if ("mailDate".equals(keyValues.type)) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(DateCondition.DAY_FORMAT);
				// Strict parsing rejects a month 13 or a day 32 rather than rolling it into the
				// next month.
				format.setLenient(false);
				// The parsed date is discarded; the trimmed text is what the condition stores.
				format.parse(value.trim());
			} catch (ParseException e) {
				return null;
			}
			return new DateCondition(choice(DATE_CHOICES, choice).equals(DATE_CHOICES[0]), value.trim());
		}
		// Reached for "header" and for any unknown type.
		String header = value(keyValues.values, 0);
		if (OTHER_HEADER.equals(header))
			header = value(keyValues.values, 1).trim();
		if (header.length() == 0 || SEPARATOR.equals(header))
			return null;
		return new HeaderCondition(header, choice(FieldCondition.OPERATORS, choice), value);
	}

	/**
	 * Writes the cells of condition index: the field (choosing another sends the form to the
	 * action ruleValueChanged), then what the condition's type asks.
	 */
	public void renderCondition(HtmlWriter writer, int index, String condType, String condTypeLabel, String[] data, String[] labels) {
		String[] values = (data == null ? new String[0] : data);
		// Changing the field submits the form, so the row is drawn again with the cells of the new
		// type.
		writer.write("<td><select name='" + index + ".field.0' onchange=\"this.form.action='?action=ruleValueChanged';this.form.submit();\">");
		for (String field : FIELDS)
			writer.write("<option" + (field.equals(value(values, 0)) ? " selected" : "") + ">" + field + "</option>");
		writer.write("</select></td><td>");
		// The header-name box appears only when OTHER_HEADER is chosen.
		if (OTHER_HEADER.equals(value(values, 0)))
			writer.addTextField(index + ".field.1", value(values, 1), "15");
		writer.write("</td><td>");
		// The condition type picks the choice list; header and body conditions use the operators.
		if ("bodyType".equals(condType))
			writer.addCombobox(index + ".field.2", BODY_TYPES, choice(BODY_TYPES, value(values, 2)));
		else if ("sender".equals(condType))
			writer.addCombobox(index + ".field.2", SENDER_CHOICES, choice(SENDER_CHOICES, value(values, 2)));
		else if ("mailDate".equals(condType))
			writer.addCombobox(index + ".field.2", DATE_CHOICES, choice(DATE_CHOICES, value(values, 2)));
		else
			writer.addCombobox(index + ".field.2", FieldCondition.OPERATORS, choice(FieldCondition.OPERATORS, value(values, 2)));
		writer.write("</td><td>");
		// Only these types have a value to type in. The date box is 10 wide, exactly the length of
		// yyyy-MM-dd.
		if ("mailDate".equals(condType) || "header".equals(condType) || "body".equals(condType))
			writer.addTextField(index + ".field.3", value(values, 3), "mailDate".equals(condType) ? "10" : "30");
		writer.write("</td>");
	}

	private static String value(String[] values, int index) {
		return (index < values.length && values[index] != null ? values[index] : "");
	}

	/** The given choice if it is one of the choices, else the first choice. */
	private static String choice(String[] choices, String given) {
		// An empty choices array throws here.
		return Arrays.asList(choices).contains(given) ? given : choices[0];
	}
}

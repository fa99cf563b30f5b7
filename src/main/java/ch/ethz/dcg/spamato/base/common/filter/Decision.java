package ch.ethz.dcg.spamato.base.common.filter;

import java.util.HashMap;

/**
 * A spam decision taken from the filter results of a mail by the decision maker with the given ID.
 */
public class Decision {
	private final String id;
	private final boolean spam;
	private final HashMap<String, String> properties;

	/**
	 * The map is kept, not copied, so later changes to it show here.
	 */
	public Decision(String id, boolean spam, HashMap<String, String> properties) {
		this.id = id;
		this.spam = spam;
		this.properties = properties;
	}

	public String getID() {
		return id;
	}

	public boolean isSpam() {
		return spam;
	}

	public HashMap<String, String> getProperties() {
		return properties;
	}
}

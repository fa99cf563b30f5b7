package ch.ethz.dcg.spamato.base.common.filter;

import java.util.HashMap;
import java.util.Vector;

/**
 * The answer of one filter (or sub filter) for one mail: a spam value between 0 (ham) and 1
 * (spam) for a REGULAR result, or no value for an UNKNOWN or ERROR result.
 */
public class FilterResult {
	public enum ResultType {
		REGULAR, UNKNOWN, ERROR
	}

	/** Names of the properties a filter may add to its result. */
	public enum Properties {
		ERROR("error");

		private final String text;

		Properties(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}

	private final String id;
	private final String name;
	private final ResultType type;
	/**
	 * 0.0 for UNKNOWN and ERROR results, which isSpam rejects by type.
	 */
	private final double result;
	private String comment;
	private String fingerprints;
	/**
	 * Adding a key that is already present replaces its value.
	 */
	private final HashMap<String, String> properties = new HashMap<String, String>();
	private final Vector<FilterResult> subFilterResults = new Vector<FilterResult>();

	public FilterResult(String id, String name, ResultType type) {
		// Typed results carry the value 0.0; only REGULAR results are judged by value.
		this(id, name, type, 0.0, null);
	}

	public FilterResult(String id, String name, ResultType type, String comment) {
		this(id, name, type, 0.0, comment);
	}

	/**
	 * The value is not checked against the range 0 to 1.
	 */
	public FilterResult(String id, String name, double result) {
		this(id, name, ResultType.REGULAR, result, null);
	}

	public FilterResult(String id, String name, double result, String comment) {
		this(id, name, ResultType.REGULAR, result, comment);
	}

	private FilterResult(String id, String name, ResultType type, double result, String comment) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.result = result;
		this.comment = comment;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ResultType getType() {
		return type;
	}

	public double getResult() {
		return result;
	}

	/**
	 * A regular result of 0.5 or more is spam; an UNKNOWN or ERROR result never is.
	 */
	public boolean isSpam() {
		// E.g. 0.5 is spam and 0.49 is not.
		return type == ResultType.REGULAR && result >= 0.5;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void addProperty(String key, String value) {
		properties.put(key, value);
	}

	public HashMap<String, String> getProperties() {
		return properties;
	}

	public void addSubFilterResult(FilterResult result) {
		subFilterResults.add(result);
	}

	public Vector<FilterResult> getSubFilterResults() {
		return subFilterResults;
	}

	/**
	 * Fingerprints of the checked mail with the verdict each gave, as "hash=true|false".
	 */
	public void setFingerprints(String fingerprints) {
		this.fingerprints = fingerprints;
	}

	public String getFingerprints() {
		return fingerprints;
	}

}

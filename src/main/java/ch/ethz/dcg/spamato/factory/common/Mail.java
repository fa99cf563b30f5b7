package ch.ethz.dcg.spamato.factory.common;

import java.io.Serializable;

/**
 * One mail as the mail client hands it to Spamato: its header fields, the raw header, the body
 * with its content type, and the whole RFC 822 source.
 */
public class Mail implements Serializable {
	/**
	 * A fixed version id keeps serialized copies readable after compatible changes to the fields.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String from;
	private String to;
	private String subject;
	private String sentOn;
	private String header;
	private String body;
	private String encoding;
	private String sourceCode;

	/**
	 * Every field starts null until a setter fills it.
	 */
	public Mail() {
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSentOn() {
		return sentOn;
	}

	public void setSentOn(String sentOn) {
		this.sentOn = sentOn;
	}

	/**
	 * The raw header lines; null or "N/A" when the client has none.
	 */
	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * The content type of the body, e.g. "text/plain" or "text/html".
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isHTMLEncoding() {
		// Matches any content type containing "html" in any case, for example "TEXT/HTML;
		// charset=UTF-8"; a null type counts as not HTML.
		return encoding != null && encoding.toLowerCase().contains("html");
	}

	/**
	 * The whole RFC 822 text of the mail.
	 */
	public String getSourceCode() {
		return sourceCode;
	}

	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
	}

	public String toString() {
		// The header and source are left out; null fields print as "null".
		return "From: " + from + "\nTo: " + to + "\nSubject: " + subject + "\nDate: " + sentOn + "\n\n" + body;
	}
}

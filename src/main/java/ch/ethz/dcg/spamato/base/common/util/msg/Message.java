package ch.ethz.dcg.spamato.base.common.util.msg;

/**
 * A message between a client and one of the servers: its type, the user it comes from and its
 * data. It travels as XML.
 */
public class Message {
	private String type;
	private String username;
	private Object data;

	/**
	 * Username and data start as null.
	 */
	public Message(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}

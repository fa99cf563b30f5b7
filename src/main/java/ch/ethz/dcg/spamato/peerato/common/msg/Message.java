package ch.ethz.dcg.spamato.peerato.common.msg;

import java.io.Serializable;

/**
 * A message between a peer and a peerato server; its kind is its class.
 */
public abstract class Message implements Serializable {
	/**
	 * Every field of a subclass is sent, so each must be writable by the object stream.
	 */
	private static final long serialVersionUID = 1L;
}

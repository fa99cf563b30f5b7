package ch.ethz.dcg.spamato.peerato.common;

/**
 * Is told when a message it sent was written completely.
 */
public interface MessageSentListener {
	/**
	 * Called on the sending thread after the frame is flushed. It is not called if sending fails.
	 */
	public void onMessageSent();
}

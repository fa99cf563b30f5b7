/*
 * Static constructors for the three message kinds sent to peerato servers, each passing its
 * arguments unchanged to the message's constructor.
 */
package ch.ethz.dcg.spamato.peerato.common.msg;

import ch.ethz.dcg.plugin.PluginInfo;
import ch.ethz.dcg.spamato.peerato.common.msg.data.InetSocketAddressInfo;
import ch.ethz.dcg.spamato.peerato.common.msg.data.SharedFileInfo;

/**
 * Makes the messages of the peerato servers.
 */
public abstract class MessageFactory {

	public static Message createPeerListAnswerMessage(InetSocketAddressInfo[] peers) {
		return new PeerListAnswerMessage(peers);
	}

	public static Message createPeerListRequestMessage(int portNumber, boolean refresh, SharedFileInfo[] fileInfos) {
		// The shared file array is stored by reference, so changing it before sending changes the
		// message.
		return new PeerListRequestMessage(portNumber, refresh, fileInfos);
	}

	public static Message createPublishMessage(PluginInfo info) {
		return new PublishMessage(info);
	}
}

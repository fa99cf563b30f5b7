package ch.ethz.dcg.spamato.peerato.common.msg;

import ch.ethz.dcg.spamato.peerato.common.msg.data.InetSocketAddressInfo;

/**
 * The tracker's answer: peers that share the files asked for.
 */
public class PeerListAnswerMessage extends Message {
	private static final long serialVersionUID = 1L;

	private final InetSocketAddressInfo[] peers;

	public PeerListAnswerMessage(InetSocketAddressInfo[] peers) {
		// The array is stored as given, so the caller and getPeers share it.
		this.peers = peers;
	}

	public InetSocketAddressInfo[] getPeers() {
		return peers;
	}
}

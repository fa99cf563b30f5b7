/*
 * Serves one tracker request per connection. For a PeerListRequestMessage it finds the sender's
 * Peer, refreshes its timestamp, resets its neighbors unless the request is a refresh, replaces
 * its shared files, and asks the strategy for neighbors. A non-empty result is sent back, and
 * onMessageSent closes the connection after sending; an empty result closes it at once. Other
 * message types are ignored and leave the connection open.
 */
package ch.ethz.dcg.spamato.peerato.tracker;

import ch.ethz.dcg.spamato.peerato.common.Connection;
import ch.ethz.dcg.spamato.peerato.common.MessageSentListener;
import ch.ethz.dcg.spamato.peerato.common.msg.Message;
import ch.ethz.dcg.spamato.peerato.common.msg.MessageFactory;
import ch.ethz.dcg.spamato.peerato.common.msg.PeerListRequestMessage;
import ch.ethz.dcg.spamato.peerato.common.msg.data.InetSocketAddressInfo;
import ch.ethz.dcg.spamato.peerato.common.msg.data.SharedFileInfo;
import ch.ethz.dcg.spamato.peerato.common.util.ObjectStream;
import ch.ethz.dcg.spamato.peerato.common.util.XmlObjectStream;

import java.nio.channels.SocketChannel;
import java.util.List;

class PeerConnection extends Connection implements MessageSentListener {

	/**
	 * This is resolved once when the class is first initialized, so the tracker server must exist
	 * before any PeerConnection is created.
	 */
	private static TrackerServer tracker = TrackerServer.getTrackerServerInstance();
	private static ObjectStream objectStream = new XmlObjectStream();
	
	public PeerConnection(SocketChannel channel) {
		super(channel);
	}
	
	protected ObjectStream getObjectStream() {
		return objectStream;
	}
	
	protected void handleMessage(Message message, int length) {
		if (message instanceof PeerListRequestMessage) {
			handlePeerListRequestMessage((PeerListRequestMessage) message);
		}
	}
	
	private void handlePeerListRequestMessage(PeerListRequestMessage message) {
		
		// The peer key joins the socket's remote IP with the port the peer reports in the message.
		InetSocketAddressInfo socketAddress = new InetSocketAddressInfo(getInetAddress(), message.getPortNumber());
		Peer peer = NeighborSelectionStrategy.getInstance().getPeer(socketAddress);
		
		peer.updateTimestamp();
		// A non-refresh request clears neighbor links on both sides, while a refresh keeps the
		// existing ones.
		if (!message.isRefresh()) peer.removeNeighbors();
		
		SharedFileInfo[] fileInfos = message.getFileInfos();
		// This must run before getNeighbors so the strategy sees the peer's current file
		// registrations.
		peer.updateFiles(fileInfos);
		
		List<InetSocketAddressInfo> answerList = 
			NeighborSelectionStrategy.getInstance().getNeighbors(peer, fileInfos);
		
		int answerListSize = answerList.size();
		if (answerListSize > 0) {
			// The list is copied into an array for the factory; for example, three neighbors give
			// an array of length 3.
			InetSocketAddressInfo[] peers = new InetSocketAddressInfo[answerListSize];
			for (int i=0; i<answerListSize; i++) {
				peers[i] = answerList.get(i);
			}
			Message answer = MessageFactory.createPeerListAnswerMessage(peers);
			// Passing this as the listener lets onMessageSent close the connection once the answer
			// is written.
			this.sendMessage(answer, this);
		}
		else {
			close("No peers to send back.");
		}
	}
	
	public void onMessageSent() {
		close("PeerListAnswer sent.");
	}
	
	public String toString() {
		return "PeerConnection "+hashCode();
	}
}

import ch.ethz.dcg.spamato.peerato.common.Connection;
import ch.ethz.dcg.spamato.peerato.common.msg.Message;
import ch.ethz.dcg.spamato.peerato.common.msg.MessageFactory;
import ch.ethz.dcg.spamato.peerato.common.msg.PeerListAnswerMessage;
import ch.ethz.dcg.spamato.peerato.common.msg.data.Hash;
import ch.ethz.dcg.spamato.peerato.common.msg.data.InetSocketAddressInfo;
import ch.ethz.dcg.spamato.peerato.common.msg.data.SharedFileInfo;

import java.io.File;

/**
 * Does a peer's part against the tracker: announces the files it shares (by the hash of their
 * content) with the port it listens on, and prints the peers the tracker gives back.
 *
 * Usage: Peer <tracker host> <tracker port> <own port> <shared file>...
 */
public class Peer {
	public static void main(String[] args) throws Exception {
		// Needs at least three arguments; shared files start at index 3.
		SharedFileInfo[] files = new SharedFileInfo[args.length - 3];
		for (int i = 3; i < args.length; i++) {
			files[i - 3] = new SharedFileInfo(Hash.fromFile(new File(args[i])), true);
			System.out.println("sharing " + args[i] + " (" + files[i - 3].getFileId() + ")");
		}
		// The own port goes into the request together with the content hashes of the shared files.
		Message answer = Connection.request(args[0], Integer.parseInt(args[1]),
				MessageFactory.createPeerListRequestMessage(Integer.parseInt(args[2]), false, files));
		// A null answer is taken to mean that no other peer shares the files.
		if (answer == null)
			System.out.println("no other peer shares these files");
		else
			for (InetSocketAddressInfo peer : ((PeerListAnswerMessage) answer).getPeers())
				System.out.println("peer: " + peer);
	}
}

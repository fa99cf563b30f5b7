/*
 * Tracks peers and the files each shares, and hands a peer random neighbours for its files.
 * getPeer registers a peer, addPeerToFile and removePeerFromFile keep the per-file lists,
 * getNeighbors picks from those lists, and removeOldData drops stale peers.
 */
package ch.ethz.dcg.spamato.peerato.tracker;

import ch.ethz.dcg.spamato.peerato.common.msg.data.Hash;
import ch.ethz.dcg.spamato.peerato.common.msg.data.InetSocketAddressInfo;
import ch.ethz.dcg.spamato.peerato.common.msg.data.SharedFileInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Chooses a peer's neighbours at random among the peers sharing the files it asks for (those with
 * the whole file first), leaving out the peer and the neighbours it was given before, up to
 * peer_list_answer_const of them. A peer that has not announced itself for MAX_AGE_MILLIS is
 * dropped by removeOldData.
 */
public class RandomSelector extends NeighborSelectionStrategy {
	public static final long MAX_AGE_MILLIS = 15 * 60 * 1000;

	private final Map<InetSocketAddressInfo, Peer> peers = new HashMap<InetSocketAddressInfo, Peer>();
	private final Map<Hash, List<Peer>> peersByFile = new HashMap<Hash, List<Peer>>();

	public Peer getPeer(InetSocketAddressInfo address) {
		Peer peer = peers.get(address);
		if (peer == null) {
			peer = new Peer(address);
			// A new peer counts itself as a neighbour, so getNeighbors never offers it its own
			// address.
			peer.addNeighbor(peer);
			peers.put(address, peer);
		}
		return peer;
	}

	public List<InetSocketAddressInfo> getNeighbors(Peer peer, SharedFileInfo[] fileInfos) {
		List<InetSocketAddressInfo> neighbors = new ArrayList<InetSocketAddressInfo>();
		for (SharedFileInfo fileInfo : fileInfos) {
			List<Peer> sharing = peersByFile.get(fileInfo.getFileId());
			if (sharing == null)
				continue;
			List<Peer> candidates = new ArrayList<Peer>(sharing);
			// Shuffling before the stable sort keeps the order random among complete peers and
			// among incomplete ones, with the complete peers first.
			Collections.shuffle(candidates);
			final Hash fileId = fileInfo.getFileId();
			candidates.sort((a, b) -> Boolean.compare(b.isComplete(fileId), a.isComplete(fileId)));
			for (Peer candidate : candidates) {
				// The cap counts across all requested files, so the first files can fill the whole
				// answer.
				if (neighbors.size() >= getSettings().getPeerListAnswerConst())
					return neighbors;
				if (peer.neighbor(candidate))
					continue;
				// The link goes both ways, so neither side is offered the other again.
				peer.addNeighbor(candidate);
				candidate.addNeighbor(peer);
				neighbors.add(candidate.getAddress());
			}
		}
		return neighbors;
	}

	public void addPeerToFile(Peer peer, Hash fileId) {
		// A non-null allowedFiles limits tracking to those ids; other files are ignored without
		// notice.
		if (allowedFiles != null && !allowedFiles.contains(fileId))
			return;
		List<Peer> sharing = peersByFile.get(fileId);
		if (sharing == null)
			peersByFile.put(fileId, sharing = new ArrayList<Peer>());
		if (!sharing.contains(peer))
			sharing.add(peer);
	}

	public void removePeerFromFile(Peer peer, Hash fileId) {
		List<Peer> sharing = peersByFile.get(fileId);
		if (sharing != null) {
			sharing.remove(peer);
			// Drops a file's empty list, so peersByFile holds only files that some peer shares.
			if (sharing.isEmpty())
				peersByFile.remove(fileId);
		}
	}

	public void removeOldData() {
		long oldest = System.currentTimeMillis() - MAX_AGE_MILLIS;
		for (Iterator<Peer> iter = peers.values().iterator(); iter.hasNext();) {
			Peer peer = iter.next();
			if (peer.getTimestamp() < oldest) {
				peer.delete();
				// Removing through the iterator keeps the iteration over peers.values() valid.
				iter.remove();
				getLogger().fine("Dropped the old peer " + peer.getAddress());
			}
		}
	}
}

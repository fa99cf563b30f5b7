/*
 * Tracker-side record of one peer: its address, its last-seen time, its shared file hashes with
 * completeness flags, and its neighbor set. File changes are mirrored into the shared
 * NeighborSelectionStrategy through addPeerToFile and removePeerFromFile. removeNeighbors also
 * removes this peer from every other neighbor's set, so links are cleared on both sides. delete
 * runs both cleanups.
 */
package ch.ethz.dcg.spamato.peerato.tracker;

import ch.ethz.dcg.spamato.peerato.common.msg.data.Hash;
import ch.ethz.dcg.spamato.peerato.common.msg.data.InetSocketAddressInfo;
import ch.ethz.dcg.spamato.peerato.common.msg.data.SharedFileInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Peer {
	
	private InetSocketAddressInfo address;
	private long timestamp; // last take notice of
	private Map<Hash, Boolean> sharedFiles; // complete
	/**
	 * The map is used as a set: only keys matter and every value is null.
	 */
	private Map<Peer, Object> neighbors;
	
	public Peer(InetSocketAddressInfo address) {
		this.address = address;
		this.sharedFiles = new HashMap<Hash, Boolean>();
		this.neighbors = new HashMap<Peer, Object>();
	}
	
	public InetSocketAddressInfo getAddress() {
		return address;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * The value is in wall-clock milliseconds, and the field stays 0 until this is first called.
	 */
	public void updateTimestamp() {
		timestamp = System.currentTimeMillis();
	}

	public void updateFiles(SharedFileInfo[] fileInfos) {
		// Files are replaced, not merged: old ones are unregistered from the strategy first, so a
		// file the peer stopped sharing loses this peer.
		removeFiles();
		for (int i=0; i<fileInfos.length; i++) {
			SharedFileInfo fileInfo = fileInfos[i];
			Hash fileId = fileInfo.getFileId();
			boolean complete = fileInfo.complete();
			// If a hash appears twice in the array, the later flag wins and addPeerToFile runs
			// once per occurrence.
			sharedFiles.put(fileId, new Boolean(complete));
			NeighborSelectionStrategy.getInstance().addPeerToFile(this, fileId);
		}
	}
	
	public void removeNeighbors() {
		Iterator<Peer> iter = this.neighbors.keySet().iterator();
		while (iter.hasNext()) {
			Peer peer = iter.next();
			// The peer skips itself, since it can be a key of its own map, and removes its back
			// link from every other peer.
			if (peer != this) peer.removeNeighbor(this);
		}
		neighbors.clear();
		// After a reset the peer's only neighbor is itself, so neighbor(this) stays true.
		this.addNeighbor(this);
	}
	
	public boolean neighbor(Peer peer) {
		return neighbors.containsKey(peer);
	}
	
	public void addNeighbor(Peer peer) {
		this.neighbors.put(peer,null);
	}
	
	public void removeNeighbor(Peer peer) {
		this.neighbors.remove(peer);
	}

	public boolean isComplete(Hash fileId) {
		// This throws a NullPointerException for a hash the peer does not share, since get returns
		// null.
		return sharedFiles.get(fileId).booleanValue();
	}
	
	public void delete() {
		removeNeighbors();
		removeFiles();
	}
	
	private void removeFiles() {
		Iterator<Hash> iter = this.sharedFiles.keySet().iterator();
		while (iter.hasNext()) {
			Hash fileId = iter.next();
			// Each file is unregistered from the strategy before the map is cleared, so each
			// registration is undone once.
			NeighborSelectionStrategy.getInstance().removePeerFromFile(this, fileId);
		}
		sharedFiles.clear();
	}
}

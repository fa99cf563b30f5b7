package ch.ethz.dcg.spamato.peerato.common.msg;

import ch.ethz.dcg.spamato.peerato.common.msg.data.SharedFileInfo;

/**
 * A peer announces the files it shares and the port it listens on, and asks the tracker for
 * peers; refresh keeps the peers it was given before.
 */
public class PeerListRequestMessage extends Message {
	private static final long serialVersionUID = 1L;

	private final int portNumber;
	private final boolean refresh;
	private final SharedFileInfo[] fileInfos;

	public PeerListRequestMessage(int portNumber, boolean refresh, SharedFileInfo[] fileInfos) {
		this.portNumber = portNumber;
		this.refresh = refresh;
		// The array is kept as given. Changing it before the message is sent changes what is sent.
		this.fileInfos = fileInfos;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public boolean isRefresh() {
		return refresh;
	}

	public SharedFileInfo[] getFileInfos() {
		return fileInfos;
	}
}

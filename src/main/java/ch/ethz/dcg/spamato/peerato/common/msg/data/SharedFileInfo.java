package ch.ethz.dcg.spamato.peerato.common.msg.data;

import java.io.Serializable;

/**
 * A file a peer shares, and whether the peer has all of it.
 */
public class SharedFileInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Hash fileId;
	private final boolean complete;

	public SharedFileInfo(Hash fileId, boolean complete) {
		this.fileId = fileId;
		this.complete = complete;
	}

	public Hash getFileId() {
		return fileId;
	}

	/**
	 * The flag is fixed at construction, so a peer that finishes the file needs a new instance.
	 */
	public boolean complete() {
		return complete;
	}
}

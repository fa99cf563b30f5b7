/*
 * Base class for the tracker's peer bookkeeping: subclasses map addresses to Peer objects, track
 * which peers hold which file hashes, pick neighbors and purge old data. One shared instance is
 * reached through getInstance, which creates a RandomSelector on first use unless setInstance
 * installed another. When the tracker settings restrict files, the constructor fills allowedFiles
 * with the file id of every .hashfile.xml under the working directory. Settings and logger come
 * from the running TrackerServer, so that server must be reachable before a strategy is
 * constructed.
 */
package ch.ethz.dcg.spamato.peerato.tracker;

import ch.ethz.dcg.spamato.peerato.common.msg.data.Hash;
import ch.ethz.dcg.spamato.peerato.common.msg.data.HashFile;
import ch.ethz.dcg.spamato.peerato.common.msg.data.InetSocketAddressInfo;
import ch.ethz.dcg.spamato.peerato.common.msg.data.MalformedHashFileException;
import ch.ethz.dcg.spamato.peerato.common.msg.data.SharedFileInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class NeighborSelectionStrategy {

	private static final String ALLOWED_FILES = "allowed_files.xml";

	private static NeighborSelectionStrategy instance;
	
	/**
	 * This is only assigned when restrictFiles is true; otherwise it stays null.
	 */
	protected ArrayList<Hash> allowedFiles;
	
	public NeighborSelectionStrategy() {
		if (getSettings().restrictFiles()) loadAllowedFiles();
	}
	
	private void loadAllowedFiles() {
		this.allowedFiles = new ArrayList<Hash>();
		String workingDir = System.getProperty("user.dir");
		try {
			allowDir(new File(workingDir));
		} catch (Exception e) {
			// A scan error is logged, and the list keeps whatever was added before it.
			this.getLogger().log(Level.SEVERE, "Uncaught exception", e);
		}
	}
	
	public void allowDir(File file) throws IOException, MalformedHashFileException {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (int i=0; i<children.length; i++) {
				try {
					allowDir(children[i]);
				} catch (Exception e) {
					this.getLogger().log(Level.SEVERE, "Uncaught exception", e);
				}
			}
		}
		else if (file.getName().endsWith(".hashfile.xml")) {
			// Only files with this suffix are read; all other non-directory files are skipped.
			HashFile hashFile = HashFile.readFromFile(file);
			this.allowedFiles.add(hashFile.getFileId());
		}
	}
	
	public TrackerSettings getSettings() {
		return TrackerServer.getTrackerServerInstance().getTrackerSettings();
	}
	
	public Logger getLogger() {
		return TrackerServer.getInstance().getLogger();
	}
	
	public abstract Peer getPeer(InetSocketAddressInfo address);

	public abstract List<InetSocketAddressInfo> getNeighbors(Peer peer, SharedFileInfo[] fileInfos);

	public abstract void addPeerToFile(Peer peer, Hash fileId);

	public abstract void removePeerFromFile(Peer peer, Hash fileId);

	public abstract void removeOldData();

	public static NeighborSelectionStrategy getInstance() {
		if (instance == null) {
			// This is the default strategy used when setInstance has not been called before first
			// use.
			instance = new RandomSelector();
		}
		return instance;
	}
	
	public static void setInstance(NeighborSelectionStrategy strategy) {
		// This replaces the shared instance, but objects that already hold the old one, such as a
		// DataCleaner built earlier, keep using it.
		instance = strategy;
	}
	
}

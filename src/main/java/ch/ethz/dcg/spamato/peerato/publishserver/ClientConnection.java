/*
 * Handles one connection to the publish server. When a PublishMessage arrives, it picks a versions
 * file from the client's IP through IpRangeUtil and reads the PluginInfo objects already stored
 * there. It then adds the new one unless an equal one exists and writes the whole list back. The
 * versionsFile field is set per message before the read and write helpers use it, so those helpers
 * depend on getVersionsFile having run first.
 */
package ch.ethz.dcg.spamato.peerato.publishserver;

import ch.ethz.dcg.plugin.PluginInfo;
import ch.ethz.dcg.spamato.peerato.common.Connection;
import ch.ethz.dcg.spamato.peerato.common.ConnectionManager;
import ch.ethz.dcg.spamato.peerato.common.msg.Message;
import ch.ethz.dcg.spamato.peerato.common.msg.PublishMessage;
import ch.ethz.dcg.spamato.peerato.common.util.IpRangeUtil;
import ch.ethz.dcg.spamato.peerato.common.util.ObjectStream;
import ch.ethz.dcg.spamato.peerato.common.util.XmlObjectStream;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;

class ClientConnection extends Connection {
	
	/**
	 * A single XML stream, static and shared by every connection, builds the object streams for
	 * all versions files.
	 */
	private static XmlObjectStream objectStream = new XmlObjectStream();
	
	private File ipRangesFile;
	private File versionsFile;
	
	public ClientConnection(SocketChannel channel, File ipRangesFile) {
		super(channel);
		this.ipRangesFile = ipRangesFile;
	}
	
	protected ObjectStream getObjectStream() {
		return objectStream;
	}
	
	protected void handleMessage(Message message, int length) {
		
		if (message instanceof PublishMessage) {
			ConnectionManager.getInstance().getLogger().info("PublishMessage received");
			
			try {
				// This must come first, because getExistingInfos and writeInfos both read this
				// field.
				this.versionsFile = getVersionsFile();
				

				ArrayList<PluginInfo> infos = getExistingInfos();
				
				PluginInfo info = ((PublishMessage) message).getInfo();
				// The check uses PluginInfo equality; a duplicate is only logged and the file is
				// left as it was.
				if (!infos.contains(info)) {
					infos.add(info);
					writeInfos(infos);
					ConnectionManager.getInstance().getLogger().info("Published plugin - Key: "+
							" "+info.getKey()+", Version: "+info.getVersion()+", Name: "+
							info.getName()+", Url:"+info.getUrl());
				}
				else {
					ConnectionManager.getInstance().getLogger().info("Plugin is already published - Key: "+
							" "+info.getKey()+", Version: "+info.getVersion()+", Name: "+
							info.getName()+", Url:"+info.getUrl());
				}
			} catch (IOException e) {
				// The exception is only printed, and the connection is still closed below.
				e.printStackTrace();
			}
		}
		
		// This line is reached for every message, published or not, so a connection handles one
		// message and is then closed.
		close("PublishMessage handled");
	}

	private ArrayList<PluginInfo> getExistingInfos() {
		ArrayList<PluginInfo> list = new ArrayList<PluginInfo>();
		try {
		ObjectInputStream in = objectStream.createObjectInputStream(this.versionsFile);
		// read objects until the stream ends
		boolean eof = false;
		while(!eof) {
			try {
				PluginInfo info = (PluginInfo) in.readObject();
				list.add(info);
			} catch(Exception e) {
				// Any exception, including a cast failure or a bad record, ends the loop, and the
				// entries read so far are kept.
				eof = true;
			}
		}
		in.close();
		} catch (IOException e) {}
		
		return list;
	}
	
	private void writeInfos(ArrayList<PluginInfo> infos) throws IOException {
		// This creates missing parent directories and then the file itself if absent, before the
		// stream opens it.
		this.versionsFile.getParentFile().mkdirs();
		this.versionsFile.createNewFile();
		ObjectOutputStream out = objectStream.createObjectOutputStream(this.versionsFile);
		// Every entry, old and new, is written in list order.
		Iterator<PluginInfo> iter = infos.iterator();
		while (iter.hasNext()) {
			out.writeObject(iter.next());
		}
		out.close();
	}
	
	private File getVersionsFile() throws IOException {
		// The client's textual IP address selects the versions file, using the ranges file given
		// at construction.
		String ip = getInetAddress().getHostAddress();
		return IpRangeUtil.getFile(ip, ipRangesFile);
	}
	
	public String toString() {
		return "ClientConnection "+hashCode();
	}
	
}

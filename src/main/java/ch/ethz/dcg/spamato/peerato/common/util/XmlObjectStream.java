/*
 * Encodes objects as UTF-8 XML through XStream, limited to a fixed set of classes. The constructor
 * allows each of them and gives each a short element name, and the two factory methods wrap the
 * byte streams in UTF-8 readers and writers for XStream's object streams.
 */
package ch.ethz.dcg.spamato.peerato.common.util;

import ch.ethz.dcg.plugin.PluginInfoImpl;
import ch.ethz.dcg.spamato.peerato.common.msg.PeerListAnswerMessage;
import ch.ethz.dcg.spamato.peerato.common.msg.PeerListRequestMessage;
import ch.ethz.dcg.spamato.peerato.common.msg.PublishMessage;
import ch.ethz.dcg.spamato.peerato.common.msg.data.Hash;
import ch.ethz.dcg.spamato.peerato.common.msg.data.HashFile;
import ch.ethz.dcg.spamato.peerato.common.msg.data.InetSocketAddressInfo;
import ch.ethz.dcg.spamato.peerato.common.msg.data.SharedFileInfo;

import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Objects as XStream XML (UTF-8), each class under its simple name: a PluginInfo is
 * &lt;PluginInfo&gt;&lt;key/&gt;&lt;version/&gt;&lt;name/&gt;&lt;description/&gt;&lt;url/&gt;...,
 * the form the plugin framework reads from a versions.xml.
 */
public class XmlObjectStream extends ObjectStream {
	/**
	 * Each class listed here is both allowed and aliased by the constructor.
	 */
	private static final Class<?>[] TYPES = {PluginInfoImpl.class, PublishMessage.class, PeerListRequestMessage.class,
			PeerListAnswerMessage.class, Hash.class, HashFile.class, SharedFileInfo.class, InetSocketAddressInfo.class};

	private final XStream xstream = new XStream();

	public XmlObjectStream() {
		xstream.allowTypes(TYPES);
		// PluginInfoImpl is written as PluginInfo, the rest under their simple names, so a Hash
		// becomes <Hash>.
		for (Class<?> type : TYPES)
			xstream.alias(type == PluginInfoImpl.class ? "PluginInfo" : type.getSimpleName(), type);
	}

	public ObjectInputStream createObjectInputStream(InputStream in) throws IOException {
		// Decoding as UTF-8 matches the encoding the writer uses.
		return xstream.createObjectInputStream(new InputStreamReader(in, "UTF-8"));
	}

	public ObjectOutputStream createObjectOutputStream(OutputStream out) throws IOException {
		// All of a stream's objects go inside one object-stream root element.
		return xstream.createObjectOutputStream(new OutputStreamWriter(out, "UTF-8"), "object-stream");
	}
}

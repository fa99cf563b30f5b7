/*
 * Reads objects back from XML by handing the stream to an XStream object input stream, which is
 * made only on the first readObject. Aliases set on the XStream before that first read take
 * effect.
 */
package ch.ethz.dcg.spamato.base.common.util.xml;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;

/**
 * Reads the objects an XMLObjectOutputStream wrote; only the types of the aliases set for the
 * stream are read.
 */
public class XMLObjectInputStream {
	private final XStream xstream = new XStream();
	private final InputStream in;
	private ObjectInputStream objects;

	public XMLObjectInputStream() {
		this((InputStream) null);
	}

	public XMLObjectInputStream(InputStream in) {
		this.in = in;
	}

	public XMLObjectInputStream(BufferedInputStream bufferedIn) {
		this((InputStream) bufferedIn);
	}

	/**
	 * Package-private so that XMLTagAliaser can set the aliases and allowed types on this XStream.
	 */
	XStream getXStream() {
		return xstream;
	}

	public Object readObject() throws IOException, ClassNotFoundException {
		// The input is decoded as UTF-8, the encoding XMLObjectOutputStream writes.
		if (objects == null)
			objects = xstream.createObjectInputStream(new InputStreamReader(in, "UTF-8"));
		return objects.readObject();
	}

	public void close() throws IOException {
		if (objects != null)
			objects.close();
		else if (in != null)
			in.close();
	}
}

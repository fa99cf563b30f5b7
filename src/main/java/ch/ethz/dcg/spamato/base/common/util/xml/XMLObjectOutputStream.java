package ch.ethz.dcg.spamato.base.common.util.xml;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Writes objects as XML (UTF-8) into a stream: an object-stream element holding one element for
 * each object, named by the aliases set for the stream.
 */
public class XMLObjectOutputStream {
	private final XStream xstream = new XStream();
	private final OutputStream out;
	private ObjectOutputStream objects;

	public XMLObjectOutputStream() {
		this((OutputStream) null);
	}

	public XMLObjectOutputStream(OutputStream out) {
		this.out = out;
	}

	public XMLObjectOutputStream(BufferedOutputStream bufferedOut) {
		this((OutputStream) bufferedOut);
	}

	XStream getXStream() {
		return xstream;
	}

	public void writeObject(Object object) throws IOException {
		// Created on the first write, so aliases set before it are used; the opening object-stream
		// element is written only then.
		if (objects == null)
			objects = xstream.createObjectOutputStream(new OutputStreamWriter(out, "UTF-8"), "object-stream");
		objects.writeObject(object);
	}

	/**
	 * Before the first write nothing exists to flush, so this does nothing.
	 */
	public void flush() throws IOException {
		if (objects != null)
			objects.flush();
	}

	public void close() throws IOException {
		// Closing the object stream ends the object-stream element before closing the stream; with
		// nothing written yet, only the raw stream is closed.
		if (objects != null)
			objects.close();
		else if (out != null)
			out.close();
	}
}

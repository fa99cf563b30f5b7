/*
 * Serves a fixed byte array through the URLConnection API. connect() only sets the connected flag.
 * Each getInputStream() call connects and returns a new stream over the same array, or throws
 * FileNotFoundException when the content is null.
 */
package ch.ethz.dcg.plugin.util;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A connection reading the content that was handed to its ByteArrayStreamHandler.
 */
class ByteArrayConnection extends URLConnection {

	private final byte[] content;

	ByteArrayConnection(URL url, byte[] content) {
		super(url);
		this.content = content;
	}

	@Override
	public void connect() {
		connected = true;
	}

	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		if (content == null)
			throw new FileNotFoundException(url.toString());
		connect();
		return new ByteArrayInputStream(content);
	}

}

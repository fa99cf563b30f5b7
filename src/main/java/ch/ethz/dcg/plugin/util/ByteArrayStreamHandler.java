/*
 * Supplies URL connections that serve one fixed byte array, passing the same array to every
 * connection this handler opens.
 */
package ch.ethz.dcg.plugin.util;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class ByteArrayStreamHandler extends URLStreamHandler {
	
	byte [] content;
	
	public ByteArrayStreamHandler(byte [] content) {
		this.content = content;
	}
	 
	@Override
	public URLConnection openConnection(URL url) {
		return new ByteArrayConnection(url, content);
	}
	    
}

/*
 * Contract for finding the URLs in a text and returning them as a vector.
 */
package ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url;

import java.net.URL;
import java.util.Vector;

public interface IURLExtractor {

	public Vector<URL> getURLs(String text);
	
}

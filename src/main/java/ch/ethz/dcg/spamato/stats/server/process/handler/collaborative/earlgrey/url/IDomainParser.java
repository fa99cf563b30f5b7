package ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url;

import java.net.URL;
import java.util.Vector;

/**
 * Finds the registrable domain of the host of a URL, e.g. "www.shop.example.co.uk" gives
 * "example.co.uk".
 */
public interface IDomainParser {

	/**
	 * Gives the registrable domain of the URL's host, as in the example above; getDomains and
	 * getDistinctDomains apply it to each URL.
	 */
	public String getDomain(URL url);

	/** The domain of each URL, in the order of the URLs. */
	public Vector<String> getDomains(Vector<URL> urls);

	/** The domains of the URLs, each once, in the order they are first seen. */
	public Vector<String> getDistinctDomains(Vector<URL> urls);
}

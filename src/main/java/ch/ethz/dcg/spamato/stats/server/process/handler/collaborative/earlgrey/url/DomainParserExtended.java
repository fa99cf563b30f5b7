package ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

/**
 * Takes the registrable domain from a host name: the last two labels, or the last three where
 * the last two are a public suffix of a country, such as "co.uk" or "com.au" (a second level
 * label of the kinds below under a two letter country code). An IP address stays as it is.
 */
public class DomainParserExtended implements IDomainParser {

	/** Second level labels under which country code domains give out names. */
	private static final HashSet<String> SECOND_LEVELS = new HashSet<String>(Arrays.asList(
			"ac", "co", "com", "edu", "gob", "gov", "go", "gv", "ltd", "me", "mil", "ne", "net", "nom",
			"or", "org", "plc", "sch"));

	public String getDomain(URL url) {
		String host = url.getHost().toLowerCase();
		// A fully qualified name such as "example.com." becomes "example.com".
		if (host.endsWith("."))
			host = host.substring(0, host.length() - 1);
		// Dotted IPv4 hosts and bracketed IPv6 hosts are returned unchanged.
		if (host.matches("[0-9.]+") || host.startsWith("["))
			return host;

		String[] labels = host.split("\\.");
		int count = 2;
		if (labels.length > 2 && labels[labels.length - 1].length() == 2 && SECOND_LEVELS.contains(labels[labels.length - 2]))
			count = 3;
		// A host with no more labels than are kept, such as "co.uk" or "localhost", is returned
		// whole.
		if (labels.length <= count)
			return host;
		StringBuilder domain = new StringBuilder(labels[labels.length - count]);
		for (int i = labels.length - count + 1; i < labels.length; i++)
			domain.append('.').append(labels[i]);
		return domain.toString();
	}

	public Vector<String> getDomains(Vector<URL> urls) {
		Vector<String> domains = new Vector<String>(urls.size());
		for (URL url : urls)
			domains.add(getDomain(url));
		return domains;
	}

	public Vector<String> getDistinctDomains(Vector<URL> urls) {
		Vector<String> domains = new Vector<String>(urls.size());
		for (URL url : urls) {
			String domain = getDomain(url);
			// This keeps the first-seen order. Vector.contains is linear, so the cost grows with
			// the square of the URL count.
			if (!domains.contains(domain))
				domains.add(domain);
		}
		return domains;
	}
}

/*
 * Turns a message body into a URLData by extracting URLs with URLExtract, keeping one URL per
 * domain, and then mapping both URL lists to domains with DomainParserExtended. Every call
 * recomputes the result from scratch. The bad vectors are the very same objects as the distinct
 * ones, so changing one changes the other.
 */
package ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url;

import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class URLMain {

	private IURLExtractor urlExtractor;
	private IDomainParser domainParser;

	private Hashtable<String, URLData> urlData;
	
	public URLMain() {
		urlData = new Hashtable<String, URLData>();
		
		urlExtractor = new URLExtract();
		domainParser = new DomainParserExtended();
	}

	public URLData getURLData(String body) {
		return calculateURLData(body);
	}


	protected URLData calculateURLData(String body) {
		// Each step goes through a protected method, so a subclass can replace extraction,
		// de-duplication or domain parsing on its own.
		Vector<URL> allURLs = getURLs(body);
		Vector<URL> distinctURLs = getDistinctURLs(allURLs);
		// bad URLs and domains are not told apart; the distinct ones are used
		Vector<URL> badURLs = distinctURLs;
		
		Vector<String> allDomains = getDomains(allURLs);
		Vector<String> distinctDomains = getDomains(distinctURLs);
		Vector<String> badDomains = distinctDomains;
		
		return new URLData(allURLs, distinctURLs, badURLs, allDomains, distinctDomains, badDomains);
	}

	protected Vector<URL> getURLs(String text) {
		return urlExtractor.getURLs(text);
	}
	
	/**
	 * Keeps the first URL seen for each domain, in input order; for example, URLs whose domains
	 * come back as d1, d1 and d2 give the first and the third. Vector.contains makes the cost
	 * quadratic in the number of URLs.
	 */
	protected Vector<URL> getDistinctURLs(Vector<URL> urls) {
		Vector<URL> distinctURLs = new Vector<URL>(urls.size());
		Vector<String> distinctDomains = new Vector<String>(urls.size());
		
		for (URL url : urls) {
			String domain = getDomain(url);
			if(!distinctDomains.contains(domain)) {
				distinctDomains.add(domain);
				distinctURLs.add(url);
			}
		}
		
		return distinctURLs;
	}
	
	protected Vector<String> getDomains(Vector<URL> urls) {
		return domainParser.getDomains(urls);
	}

	protected Vector<String> getDistinctDomainsFromURLs(Vector<URL> urls) {
		return domainParser.getDistinctDomains(urls);
	}

	protected String getDomain(URL url) {
		return domainParser.getDomain(url);
	}

	/**
	 * Removes repeated strings while keeping order, with the same first-one-wins rule as
	 * getDistinctURLs.
	 */
	protected Vector<String> getDistinctDomains(Vector<String> domains) {
		Vector<String> distinctDomains = new Vector<String>(domains.size());
		for (String domain : domains) {
			if(!distinctDomains.contains(domain)) {
				distinctDomains.add(domain);
			}
		}

		return distinctDomains;
	}

}

/*
 * Carries six vectors for one text: URLs and domains, each as every occurrence, a distinct subset
 * and a bad subset.
 */
package ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url;

import java.net.URL;
import java.util.Vector;

public class URLData {

	Vector<URL> allURLs;
	Vector<URL> distinctURLs;
	Vector<URL> badURLs;
	Vector<String> allDomains;
	Vector<String> distinctDomains;
	Vector<String> badDomains;
	
	/**
	 * Stores the vectors as given, without copying, and the getters return those same objects, so
	 * a change made through any reference is seen by every holder.
	 */
	public URLData(Vector<URL> allURLs, Vector<URL> distinctURLs, Vector<URL> badURLs, Vector<String> allDomains, Vector<String> distinctDomains, Vector<String> badDomains) {
		this.allURLs = allURLs;
		this.distinctURLs = distinctURLs;
		this.badURLs = badURLs;
		
		this.allDomains = allDomains;
		this.distinctDomains = distinctDomains;
		this.badDomains = badDomains;
	}
	
	public Vector<URL> getAllURLs() {
		return allURLs;
	}

	public Vector<URL> getDistinctURLs() {
		return distinctURLs;
	}
	
	public Vector<URL> getBadURLs() {
		return badURLs;
	}

	public Vector<String> getAllDomains() {
		return allDomains;
	}

	public Vector<String> getDistinctDomains() {
		return distinctDomains;
	}

	public Vector<String> getBadDomains() {
		return badDomains;
	}
	
	
}

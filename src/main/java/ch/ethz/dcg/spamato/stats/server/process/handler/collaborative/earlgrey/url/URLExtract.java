/*
 * Finds web addresses in free text with one regular expression and turns each match into a URL, in
 * text order and with duplicates kept. The body is lower-cased first, so every returned URL is
 * lower case, path included.
 */
package ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLExtract implements IURLExtractor {
	private static final String urlPrefix = "(\\A|[ >\\n\\t\\r\"'=<]{1,})(((www\\.)|(https?://))";
	private static final String urlMatchString = "[^ >\\n\\t\\r\"'=<,]{1,})";
	private static final String urlPostfix = "\\z?";
	private static final int urlMatchGroup = 2;
	private static final Pattern urlPattern = Pattern.compile(urlPrefix + urlMatchString + urlPostfix);

	public URLExtract() {
	}

	public synchronized Vector<URL> getURLs(String body) {
		body = body.toLowerCase();
		
		Vector<URL> ret = new Vector<URL>();


		Matcher urlMatcher = urlPattern.matcher(body);
		int curIndex = 0;
		while (urlMatcher.find()) {
			String urlString = urlMatcher.group(urlMatchGroup).trim();
			
			if (!(urlString.startsWith("http://") || urlString.startsWith("https://"))) {
				urlString = "http://" + urlString;
			}

			try {
				ret.add(new URL(urlString));
			}
			catch (MalformedURLException e) {
				// malformed URLs are skipped
			}
		}

		return ret;
	}

}

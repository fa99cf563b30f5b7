package ch.ethz.dcg.spamato.base.common.util.search;

import ch.ethz.dcg.spamato.stats.server.search.IDomainSearcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a web search engine for the number of hits of each search pattern, with "(domain)"
 * replaced by the domain searched. The engine is the one at search.host and search.port of the
 * domain filter's settings (filters/domainator/domainator.config in the profile dir), by default
 * www.google.com at port 80, asked with GET /search?q=[query].
 */
public class GoogleDomainSearch implements IDomainSearcher {
	public static final String SETTINGS_FILE = "filters" + File.separator + "domainator" + File.separator + "domainator.config";
	public static final String HOST = "search.host";
	public static final String PORT = "search.port";

	private static final int TIMEOUT_MILLIS = 10000;

	/** The hit count on a result page: "About 1,230 results", "1 result". */
	private static final Pattern COUNT = Pattern.compile("([0-9][0-9,.']*)\\s+results?\\b", Pattern.CASE_INSENSITIVE);

	private String[] searchPatterns;
	private final String engine;

	public GoogleDomainSearch(String[] searchPatterns) {
		this.searchPatterns = searchPatterns;
		Properties settings = new Properties();
		// The profile dir is taken from the system property spamato.confighome, else the working
		// directory.
		File file = new File(System.getProperty("spamato.confighome", "."), SETTINGS_FILE);
		if (file.exists()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					settings.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// the defaults
			}
		}
		engine = "http://" + settings.getProperty(HOST, "www.google.com") + ":" + settings.getProperty(PORT, "80") + "/search?q=";
	}

	public String[] getSearchPatterns() {
		return searchPatterns;
	}

	public void setSearchPatterns(String[] searchPatterns) {
		this.searchPatterns = searchPatterns;
	}

	/**
	 * The hit counts in the order of the patterns, NO_RESULT for a count that could not be read
	 * from the answer; null when the engine could not be asked.
	 */
	public int[] doSearch(String domain) {
		int[] counts = new int[searchPatterns.length];
		for (int i = 0; i < searchPatterns.length; i++) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(engine
						+ URLEncoder.encode(searchPatterns[i].replace("(domain)", domain), "UTF-8")).openConnection();
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				InputStream in = connection.getInputStream();
				String page;
				try {
					page = new String(in.readAllBytes(), "UTF-8");
				} finally {
					in.close();
				}
				Matcher count = COUNT.matcher(page);
				// Only the first count on the page is used.
				counts[i] = (count.find() ? Integer.parseInt(count.group(1).replaceAll("[,.']", "")) : NO_RESULT);
			} catch (IOException e) {
				// One failed request discards the counts of all patterns.
				return null;
			}
		}
		return counts;
	}
}

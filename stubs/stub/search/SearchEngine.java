/*
 * Stand-in for the web search engine that the domain filter (GoogleDomainSearch) asks for hit
 * counts. An HTTP server on the loopback address that searches a folder of text pages given to
 * it at start and answers GET /search?q=[query] with "About [n] results", n being the number of
 * pages that match.
 *
 * A page is a .txt file: its first line is the page's URL, the rest its text. A query is one or
 * more terms joined by '+' or spaces, all of which must match (case does not matter):
 *   "words"    the text or URL holds the words
 *   site:d     the page is on d or a subdomain of d
 *   link:x     the text holds a link to x ("://x")
 *   related:d  the text mentions d and the page is not on d
 *   word       the text or URL holds the word
 *
 * Usage: SearchEngine <port> <pages dir>
 */
package stub.search;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SearchEngine {
	private final HttpServer server;
	private final List<String[]> pages = new ArrayList<String[]>();

	public SearchEngine(int port, File pagesDir) throws IOException {
		for (File file : pagesDir.listFiles()) {
			if (!file.getName().endsWith(".txt"))
				continue;
			String page = new String(Files.readAllBytes(file.toPath()), "UTF-8").toLowerCase();
			int end = page.indexOf('\n');
			pages.add(new String[] {page.substring(0, end < 0 ? page.length() : end).trim(), end < 0 ? "" : page.substring(end + 1)});
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/search", this::search);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void search(HttpExchange exchange) throws IOException {
		String query = "";
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String parameter : (rawQuery == null ? "" : rawQuery).split("&")) {
			if (parameter.startsWith("q="))
				query = URLDecoder.decode(parameter.substring(2), "UTF-8").toLowerCase();
		}
		int count = 0;
		for (String[] page : pages) {
			if (matches(page[0], page[1], query))
				count++;
		}
		// The count is the exact number of matching pages, where a web search engine's "About n
		// results" is an estimate.
		byte[] answer = ("<html><body><p>About " + count + " results</p></body></html>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	private static boolean matches(String url, String text, String query) {
		for (String term : terms(query)) {
			boolean match;
			if (term.startsWith("site:"))
				match = onSite(url, term.substring(5));
			else if (term.startsWith("link:"))
				match = text.contains("://" + term.substring(5));
			else if (term.startsWith("related:"))
				match = text.contains(term.substring(8)) && !onSite(url, term.substring(8));
			else
				match = text.contains(term) || url.contains(term);
			if (!match)
				return false;
		}
		return true;
	}

	/** The terms of a query: quoted words stay together, the rest is split at '+' and spaces. */
	private static List<String> terms(String query) {
		List<String> terms = new ArrayList<String>();
		String[] parts = query.split("\"", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i % 2 == 1) {
				terms.add(parts[i]);
			} else {
				for (String term : parts[i].split("[+\\s]+")) {
					if (!term.isEmpty())
						terms.add(term);
				}
			}
		}
		return terms;
	}

	private static boolean onSite(String url, String site) {
		String host = URI.create(url).getHost();
		return host != null && (host.equals(site) || host.endsWith("." + site));
	}

	public static void main(String[] args) throws IOException {
		SearchEngine engine = new SearchEngine(Integer.parseInt(args[0]), new File(args[1]));
		engine.start();
		System.out.println("Search engine stand-in at http://127.0.0.1:" + engine.getPort() + "/search?q=");
	}
}

/*
 * Routes every request through one handler. Query and posted parameters are merged into one table,
 * then the path picks the start page, a bundled image, a plugin's page handler or its resource
 * handlers. Handlers are looked up anew on each request from the extension points, matched by
 * plugin id against the first path segment. A page request that posts or carries an action gets a
 * redirect, so only plain GETs render HTML.
 */
package ch.ethz.dcg.spamato.webconfig;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.Disposable;
import ch.ethz.dcg.plugin.Extension;
import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.spamato.logging.LogFacility;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The web configuration screen: an HTTP server on the loopback address, at the port of its
 * configuration, that serves the page handlers and resource handlers registered on its
 * extension points. Its server thread keeps the program running until the plugin is disposed.
 *
 * <pre>
 * /                          the start page, listing the pages
 * /[plugin key]/[page]/      a page of the page handler of that plugin
 * /[plugin key]/[resource]   a resource of the resource handlers of that plugin
 * /images/[name]             the images the pages use
 * </pre>
 */
public class WebConfig implements Disposable {
	public static final String PAGE_HANDLERS = "page.handler";
	public static final String RESOURCE_HANDLERS = "resource.handler";
	public static final String PORT = "port";

	/**
	 * Names of the Save and Cancel buttons that handlePage adds to every page form; their presence
	 * in a post, not their value, decides what happens.
	 */
	private static final String SAVE = "webconfig.save";
	private static final String CANCEL = "webconfig.cancel";

	private final PluginContext context;
	private final Logger logger;
	private final HttpServer server;

	public WebConfig(PluginContext context, Configuration config) throws IOException {
		this.context = context;
		this.logger = LogFacility.getLogger(context);
		// A configured port that is not a whole number makes parseInt throw NumberFormatException,
		// so the constructor fails before any server exists.
		config.setDefault(PORT, "8180");
		// Binding to the loopback address keeps the screen reachable only from the same machine; a
		// backlog of 0 leaves the queue length to the system.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(config.get(PORT))), 0);
		server.createContext("/", this::handle);
		server.start();
		logger.info("Web configuration at http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public void dispose() {
		// A delay of 0 stops the server without waiting for exchanges still running.
		server.stop(0);
	}

	private List<Extension> getExtensions(String point) {
		return new ArrayList<Extension>(context.getExtensionPoint(point).getExtensions());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Hashtable<String, String> parameters = new Hashtable<String, String>();
			parse(exchange.getRequestURI().getRawQuery(), parameters);
			if ("POST".equals(exchange.getRequestMethod()))
				parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), parameters);

			// Examples: "/filters.x/" gives component filters.x and the page "";
			// "/filters.x/stats/" gives the page "stats"; "/filters.x/logo.gif" gives the resource
			// logo.gif; "/filters.x" without a final slash is also the page "".
			int slash = path.indexOf('/', 1);
			String component = (slash < 0 ? path.substring(1) : path.substring(1, slash));
			String rest = (slash < 0 ? "" : path.substring(slash + 1));
			if (path.equals("/")) {
				renderStartPage(exchange);
			} else if (component.equals("images")) {
				InputStream image = WebConfig.class.getResourceAsStream("images/" + rest);
				answer(exchange, 200, "image/gif", image == null ? null : image.readAllBytes());
			} else if (rest.isEmpty() || rest.endsWith("/")) {
				AbstractPageHandler handler = getPageHandler(component);
				if (handler == null)
					answer(exchange, 404, "text/plain", null);
				else
					handlePage(exchange, handler, rest.isEmpty() ? "" : rest.substring(0, rest.length() - 1), parameters);
			} else {
				renderResource(exchange, component, rest, parameters);
			}
		} catch (Throwable t) {
			LogFacility.logStackTrace(logger, Level.WARNING, t);
			answer(exchange, 500, "text/plain", null);
		}
	}

	private AbstractPageHandler getPageHandler(String pluginKey) throws ClassNotFoundException {
		for (Extension extension : getExtensions(PAGE_HANDLERS)) {
			// The first page handler registered for the plugin wins; later ones for the same
			// plugin are ignored.
			if (extension.getPluginId().equals(pluginKey))
				return (AbstractPageHandler) extension.getInstance("@class");
		}
		return null;
	}

	private void renderStartPage(HttpExchange exchange) throws IOException, ClassNotFoundException {
		HtmlWriter writer = new HtmlWriter();
		writer.startPanel("Pages");
		writer.writeLnIndent("<ul>");
		for (Extension extension : getExtensions(PAGE_HANDLERS)) {
			AbstractPageHandler handler = (AbstractPageHandler) extension.getInstance("@class");
			writer.writeIndent("<li>");
			writer.addLink(handler.getComponentPath(), HtmlWriter.escape(handler.getTitle("")));
			writer.writeLn(": " + HtmlWriter.escape(handler.getDescription("")) + "</li>");
		}
		writer.writeLnIndent("</ul>");
		writer.endPanel();
		answer(exchange, 200, "text/html; charset=UTF-8", html(context.getName(), "", writer.toString()).getBytes("UTF-8"));
	}

	/**
	 * A post sets the fields bound to configuration keys, then saves or cancels; an action is
	 * run after that. Both end in a redirect: to the URL the action gives, or back to the page.
	 */
	private void handlePage(HttpExchange exchange, AbstractPageHandler handler, String page, Hashtable<String, String> parameters)
			throws IOException {
		boolean post = "POST".equals(exchange.getRequestMethod());
		// Cancel is checked first: a post that carries both Cancel and Save only aborts and sets
		// no fields.
		if (post && parameters.containsKey(CANCEL)) {
			handler.abort();
		} else if (post) {
			setProperties(handler, parameters);
			if (parameters.containsKey(SAVE))
				handler.save();
		}
		String action = parameters.get("action");
		// Redirecting after a post lets the browser reload with a GET instead of posting again.
		// The Location is the path without its query, so table.start and action are dropped.
		if (post || action != null) {
			String url = (action == null ? null : handler.executeAction(action, parameters));
			exchange.getResponseHeaders().set("Location", url == null || url.isEmpty() ? exchange.getRequestURI().getPath() : url);
			answer(exchange, 303, "text/plain", null);
			return;
		}
		HtmlWriter writer = new HtmlWriter();
		// The form posts to the bare path; buttons with a formaction, as HtmlWriter.addButton
		// writes them, post to their own ?action URL instead.
		writer.writeLn("<form method='post' action='" + exchange.getRequestURI().getPath() + "'>");
		handler.renderPage(page, parameters, writer);
		writer.writeLn("<p><button type='submit' name='" + SAVE + "' value='1'>Save</button> "
				+ "<button type='submit' name='" + CANCEL + "' value='1'>Cancel</button></p>");
		writer.writeLn("</form>");
		answer(exchange, 200, "text/html; charset=UTF-8",
				html(handler.getTitle(page), handler.getDescription(page), writer.toString()).getBytes("UTF-8"));
	}

	/**
	 * Sets each field named "property.[key]" in the handler's configuration; one with the prefix
	 * "int:[config name]:[min]:[max]:" only when its value is a whole number in that range.
	 */
	private void setProperties(AbstractPageHandler handler, Hashtable<String, String> parameters) {
		for (Map.Entry<String, String> field : parameters.entrySet()) {
			String name = field.getKey();
			String value = field.getValue().trim();
			String configName = "";
			if (name.startsWith("int:")) {
				// Example: "int:filters:1:100:property.level" splits into int, filters, 1, 100 and
				// property.level, and the limit of 5 keeps any further colons in the last part. A
				// value of 50 is stored as level in getConfig("filters"); 150 or abc is dropped.
				String[] parts = name.split(":", 5);
				if (parts.length < 5)
					continue;
				try {
					int number = Integer.parseInt(value);
					if (number < Integer.parseInt(parts[2]) || number > Integer.parseInt(parts[3]))
						continue;
				} catch (NumberFormatException e) {
					continue;
				}
				configName = parts[1];
				name = parts[4];
			}
			// Fields such as action, search or the Save button lack the prefix and are not stored;
			// plain property fields go to getConfig("").
			if (name.startsWith(HtmlWriter.PROPERTY_PREFIX))
				handler.getConfig(configName).set(name.substring(HtmlWriter.PROPERTY_PREFIX.length()), value);
		}
	}

	private void renderResource(HttpExchange exchange, String pluginKey, String path, Hashtable<String, String> parameters)
			throws IOException, ClassNotFoundException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Extension extension : getExtensions(RESOURCE_HANDLERS)) {
			// The plugin's handlers are tried in order until one writes something, and later ones
			// are skipped. Each gets its own copy of the parameters.
			if (extension.getPluginId().equals(pluginKey) && out.size() == 0)
				((ResourceHandler) extension.getInstance("@class")).renderResource(path, new HashMap<String, String>(parameters), out);
		}
		String type = path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".gif") ? "image/gif" : "application/octet-stream";
		answer(exchange, out.size() == 0 ? 404 : 200, type, out.size() == 0 ? null : out.toByteArray());
	}

	private String html(String title, String description, String body) {
		// Title and description are escaped; the body is inserted as given, since it is already
		// HTML.
		return "<!DOCTYPE html>\n<html><head><meta charset='UTF-8'><title>" + HtmlWriter.escape(title) + "</title></head><body>\n"
				+ "<p><a href='/'>" + HtmlWriter.escape(context.getName()) + "</a></p>\n<h1>" + HtmlWriter.escape(title) + "</h1>\n"
				+ (description == null || description.isEmpty() ? "" : "<p>" + HtmlWriter.escape(description) + "</p>\n") + body
				+ "</body></html>\n";
	}

	private static void parse(String query, Hashtable<String, String> parameters) throws IOException {
		if (query == null)
			return;
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			// Skips the empty pieces that "a=1&&b=2" or a trailing & produce; a pair without =
			// maps its name to "".
			if (pair.isEmpty())
				continue;
			// URLDecoder turns + into a space; a name that occurs twice keeps its last value.
			parameters.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
					equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		// Headers must be set before sendResponseHeaders sends them; a length of -1 tells the
		// server there is no body.
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}
}

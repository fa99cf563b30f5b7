package ch.ethz.dcg.spamato.webconfig;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.PluginContext;

import java.util.Hashtable;

/**
 * A page of the web configuration, served below /[plugin key]/. Its form fields named by
 * HtmlWriter.getPropertyName(key) are set in getConfig(..); Save calls save(), Cancel abort().
 */
public abstract class AbstractPageHandler {
	private final PluginContext context;

	public AbstractPageHandler(PluginContext context) {
		this.context = context;
	}

	/**
	 * The same for every page of the plugin. Override to give sub pages their own titles.
	 */
	public String getTitle(String page) {
		return context.getName();
	}

	public String getDescription(String page) {
		return context.getDescription();
	}

	/**
	 * The page's own path, e.g. "/filters.domainator/"; a sub page is [component path][page]/.
	 */
	public String getComponentPath() {
		return "/" + context.getKey() + "/";
	}

	/**
	 * Writes the inside of the form that WebConfig wraps around it. page is "" for the main page,
	 * else the sub page name without its slash.
	 */
	public abstract void renderPage(String page, Hashtable<String, String> parameters, HtmlWriter writer);

	/**
	 * Runs the action named in the request (?action=name); returns null or "" to stay on the
	 * page, or a URL to go to.
	 */
	public String executeAction(String name, Hashtable<String, String> parameters) {
		return null;
	}

	/**
	 * name is the config name from an "int:" field prefix, or "" for a plain property field.
	 */
	public abstract Configuration getConfig(String name);

	public abstract void save();

	public abstract void abort();
}

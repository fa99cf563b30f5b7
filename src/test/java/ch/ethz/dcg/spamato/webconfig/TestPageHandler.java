package ch.ethz.dcg.spamato.webconfig;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.plugin.config.CommitableConfiguration;

import java.util.Hashtable;

/**
 * A test page: "limit" is kept only from 1 to 10; "count" is a whole number field checked by the
 * web configuration; the action "go" leads to the page "done".
 */
public class TestPageHandler extends AbstractPageHandler {
	private final CommitableConfiguration config;

	public TestPageHandler(PluginContext context, Configuration config) {
		super(context);
		this.config = new CommitableConfiguration(config);
	}

	public void renderPage(String page, Hashtable<String, String> parameters, HtmlWriter writer) {
		writer.startPanel("Page " + page);
		writer.addTextField(writer.getPropertyName("limit"), config.get("limit"), "4");
		// The prefix int::1:100: asks the web configuration to keep only whole numbers from 1 to
		// 100 for count.
		writer.addTextField("int::1:100:" + writer.getPropertyName("count"), config.get("count"), "4");
		writer.endPanel();
	}

	public String executeAction(String name, Hashtable<String, String> parameters) {
		return "go".equals(name) ? getComponentPath() + "done/" : null;
	}

	public Configuration getConfig(String name) {
		return config;
	}

	public void save() {
		// A missing limit reads as 0 and is rejected. A value that is not a number makes parseInt
		// throw.
		int limit = Integer.parseInt(config.get("limit", "0"));
		// Commit and abort apply to every field of the page, so a bad limit also discards count.
		if (limit >= 1 && limit <= 10)
			config.commit();
		else
			config.abort();
	}

	public void abort() {
		config.abort();
	}
}

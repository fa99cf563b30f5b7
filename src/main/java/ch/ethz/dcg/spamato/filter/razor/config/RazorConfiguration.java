package ch.ethz.dcg.spamato.filter.razor.config;

import ch.ethz.dcg.plugin.Configuration;

/**
 * The Razor user settings (agent.config in the plugin dir): username, password and min_cf, the
 * confidence from which a signature counts as spam. The last one created is the instance the
 * Razor classes share.
 */
public class RazorConfiguration {
	private static RazorConfiguration instance;

	private final Configuration config;

	public RazorConfiguration(Configuration config) {
		this.config = config;
		// The last configuration created becomes the shared instance.
		instance = this;
	}

	public static RazorConfiguration getInstance() {
		return instance;
	}

	public String getValue(String key) {
		return config.get(key);
	}

	/** Sets and saves a value. */
	public void setValue(String key, String value) {
		config.set(key, value);
		// Every call saves at once, so setting several values writes several times.
		config.save();
	}
}

package ch.ethz.dcg.spamato.filter.razor.config;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.plugin.util.PluginUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The discovery servers, which tell the catalogue and nomination servers: the setting
 * discovery.servers (host or host:port, separated by commas) of the plugin's configuration.
 */
public class DiscoveryServerList {
	public static final String SERVERS = "discovery.servers";

	private static DiscoveryServerList instance;

	private final Configuration config;

	public DiscoveryServerList(PluginContext context) {
		config = context.getDefaultConfiguration();
		// This built-in value is registered as the default for discovery.servers.
		config.setDefault(SERVERS, "discovery.razor.cloudmark.com");
		instance = this;
	}

	public static DiscoveryServerList getInstance() {
		return instance;
	}

	public List<String> getServers() {
		// A new list on each call, so changing it leaves the setting untouched.
		return new ArrayList<String>(PluginUtils.split(config.get(SERVERS), ','));
	}
}

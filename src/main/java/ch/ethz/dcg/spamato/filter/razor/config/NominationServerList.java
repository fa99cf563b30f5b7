package ch.ethz.dcg.spamato.filter.razor.config;

import ch.ethz.dcg.plugin.PluginContext;

/**
 * The nomination servers (the ones that take reports and revokes), as the discovery server gave
 * them; kept in servers.nomination.lst of the plugin dir.
 */
public class NominationServerList extends ServerList {
	private static NominationServerList instance;

	public NominationServerList(PluginContext context) {
		super(context.getFile("servers.nomination.lst"));
		// The last list constructed becomes the shared instance, and getInstance is null before
		// that.
		instance = this;
	}

	public static NominationServerList getInstance() {
		return instance;
	}
}

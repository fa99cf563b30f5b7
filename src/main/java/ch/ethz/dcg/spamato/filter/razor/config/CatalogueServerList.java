package ch.ethz.dcg.spamato.filter.razor.config;

import ch.ethz.dcg.plugin.PluginContext;

/**
 * The catalogue servers (the ones that answer checks), as the discovery server gave them; kept in
 * servers.catalogue.lst of the plugin dir.
 */
public class CatalogueServerList extends ServerList {
	private static CatalogueServerList instance;

	public CatalogueServerList(PluginContext context) {
		super(context.getFile("servers.catalogue.lst"));
		// The last list constructed becomes the shared instance, and getInstance is null before
		// that.
		instance = this;
	}

	public static CatalogueServerList getInstance() {
		return instance;
	}
}

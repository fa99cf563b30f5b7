/*
 * Describes a search server by URL, whether it may update every plugin or only the keys added to
 * it, and whether it is trusted. collectServers builds these and grants per-plugin permission
 * through addUpdatePermission.
 */
package ch.ethz.dcg.plugin;

import java.util.HashSet;

final class PluginInfoServerImpl implements PluginInfoServer {
	private String url;
	private boolean updateServer;
	private boolean trustedServer;
	private HashSet<String> pluginKeys = new HashSet<String>();

	protected PluginInfoServerImpl(String url, boolean updateServer) {
		this(url, updateServer, false);
	}

	protected PluginInfoServerImpl(String url, boolean updateServer, boolean trustedServer) {
		this.url = url;
		this.updateServer = updateServer;
		this.trustedServer = trustedServer;
	}
	
	public boolean hasUpdatePermission(String pluginKey) {
		// An update server may update any plugin; any other server only the keys added through
		// addUpdatePermission.
		return updateServer || pluginKeys.contains(pluginKey);
	}

	public boolean isInstallServer() {
		// Reports the same flag that grants update permission for every plugin.
		return this.updateServer;
	}

	public boolean isTrustedServer() {
		return this.trustedServer;
	}

	public String getURL() {
		return url;
	}

	public String getProtocol() {
		return url.substring(0, url.indexOf(":"));
	}

	protected void addUpdatePermission(String pluginKey) {
		pluginKeys.add(pluginKey);
	}

	@Override
	public String toString() {
		return getURL() + " (update: " + this.updateServer + " plugin: " + this.pluginKeys + ")";
	}
}

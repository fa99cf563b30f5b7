package ch.ethz.dcg.plugin;

import java.util.HashSet;

final class PluginInfoServerImpl implements PluginInfoServer {
	private String url;
	private boolean updateServer;
	private HashSet<String> pluginKeys = new HashSet<String>();

	protected PluginInfoServerImpl(String url, boolean updateServer) {
		this.url = url;
		this.updateServer = updateServer;
	}
	
	public boolean hasUpdatePermission(String pluginKey) {
		return updateServer || pluginKeys.contains(pluginKey);
	}

	public boolean hasInstallPermission() {
		return this.updateServer;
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

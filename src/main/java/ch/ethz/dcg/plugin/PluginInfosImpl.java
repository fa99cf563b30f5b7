/*
 * Collects the plugin offers that search handlers report from plugin servers and records the URLs
 * of servers that could not be reached. addInfo asks the container whether a handler exists for
 * each offered key. An unknown key from an install server becomes a new plugin, keyed by the info
 * itself. A known key from a server with update permission becomes an update, keyed by plugin key,
 * but only if it is newer. getInfo resolves an offer back, checking new plugins before updates.
 */
package ch.ethz.dcg.plugin;

import ch.ethz.dcg.plugin.util.PluginUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class PluginInfosImpl implements PluginInfos {
	/** Servers which where not reachable */
	private Set<String> unreachableServers = new HashSet<String>();
	/** New plugins which can be installed */
	private Map<PluginInfo, PluginInfo> newPlugins = new HashMap<PluginInfo, PluginInfo>();
	/** Plugins which have an update available */
	private Map<String, PluginInfo> updatedPlugins = new HashMap<String, PluginInfo>();
	/** Container */
	private PluginContainerImpl container;
	

	protected PluginInfosImpl(PluginContainerImpl container) {
		this.container = container;
	}

	private void addInfo(PluginInfo info, PluginInfoServer server) {
		PluginHandler handler = container.getHandler(info.getKey());
		
		// should we install the plugin?
		if (handler == null && server.isInstallServer()) {
			newPlugins.put(info, info);
			if (server.isTrustedServer()) {
				info.setTrusted();
			}
		}
		
		// should we update the plugin?
		else if (handler != null && server.hasUpdatePermission(info.getKey())) {
			PluginInfo currentVersion = updatedPlugins.get(info.getKey());
			// Keeps only the highest version offered per key: if one server already offered 2.0, a
			// later offer of 1.5 or 2.0 is dropped.
			if(currentVersion != null && PluginUtils.compareVersions(currentVersion.getVersion(), info.getVersion()) >= 0) {
				return;
			}
			
			// only if the offered version is newer than the installed one
			String installedVersion = (handler.getDescriptor() != null ? handler.getDescriptor().getVersion() : "");
			if (PluginUtils.compareVersions(installedVersion, info.getVersion()) < 0) {
				updatedPlugins.put(info.getKey(), info);
				info.setTrusted();
			}
		}
	}

	public void addInfo(String pluginKey, String pluginVersion,
			String pluginName, String pluginDescription, String downloadUrl,
			PluginInfoServer server) {

		addInfo(new PluginInfoImpl(pluginKey, pluginVersion, pluginName,
				pluginDescription, downloadUrl), server);
	}

	public PluginInfo getInfo(String key, String version, String url) {
		// A probe for the new-plugin map; it finds a stored info only where PluginInfoImpl's
		// equals treats the probe as equal to it.
		PluginInfo info = new PluginInfoImpl(key, version, url);
		PluginInfo newPlugin = newPlugins.get(info);
		if (newPlugin != null) {
			return newPlugin;
		}

		return updatedPlugins.get(info.getKey());
	}

	public Set<PluginInfo> getNewPlugins() {
		// The key set is a view backed by the map, so later addInfo calls show up in it.
		return newPlugins.keySet();
	}

	public boolean hasNewPlugins() {
		return !newPlugins.isEmpty();
	}

	public Set<Map.Entry<String,PluginInfo>> getUpdatedPlugins() {
		return updatedPlugins.entrySet();
	}

	public boolean hasUpdatedPlugins() {
		return !updatedPlugins.isEmpty();
	}

	public Set<String> getUnreachableServers() {
		return unreachableServers;
	}

	protected void addUnreachable(PluginInfoServer server) {
		unreachableServers.add(server.getURL());
	}
}

package ch.ethz.dcg.plugin;

import ch.ethz.dcg.plugin.util.PluginUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class PluginInfosImpl implements PluginInfos {
	private Set<String> unreachableServers = new HashSet<String>();
	private Map<PluginInfo, PluginInfo> newPlugins = new HashMap<PluginInfo, PluginInfo>();
	private Map<String, PluginInfo> updatedPlugins = new HashMap<String, PluginInfo>();
	
	private PluginContainerImpl container;
	
	protected PluginInfosImpl(PluginContainerImpl container) {
		this.container = container;
	}
	
	public void addInfo(String pluginKey, String pluginVersion, String pluginName, String pluginDescription, String downloadUrl, PluginInfoServer server) {
		addInfo(new PluginInfoImpl(pluginKey, pluginVersion, pluginName, pluginDescription, downloadUrl), server);
	}
	
	private void addInfo(PluginInfo info, PluginInfoServer server) {
		PluginHandler handler = this.container.getHandler(info.getKey());
		
		if (handler == null && server.hasInstallPermission()) {
			newPlugins.put(info, info);
		}
		else if (handler != null && server.hasUpdatePermission(info.getKey())){
			PluginInfo otherUpdateVersion = this.updatedPlugins.get(info.getKey());
			
			if (otherUpdateVersion != null && PluginUtils.compareVersions(otherUpdateVersion.getVersion(), info.getVersion()) >= 0) return;
			
			String installedVersion = (handler.getDescriptor() != null ? handler.getDescriptor().getVersion() : "");
			
			if (PluginUtils.compareVersions(installedVersion, info.getVersion()) < 0) {
				updatedPlugins.put(info.getKey(), info);
			}
		}
	}
	
	public PluginInfo getInfo(String key, String version, String url) {
		PluginInfo info = new PluginInfoImpl(key, version, url);
		
		PluginInfo newPlugin = this.newPlugins.get(info);
		
		if (newPlugin != null) {
			return newPlugin;
		}
		else {
			return this.updatedPlugins.get(info.getKey());
		}
	}
	
	public Collection<PluginInfo> getNewPlugins() {
		return this.newPlugins.values();
	}
	
	public boolean hasNewPlugins() {
		return !this.newPlugins.isEmpty();
	}
	
	public Collection<PluginInfo> getUpdatedPlugins() {
		return this.updatedPlugins.values();
	}
	
	public boolean hasUpdatedPlugins() {
		return !this.updatedPlugins.isEmpty();
	}
	
	public Set<String> getUnreachableServers() {
		return this.unreachableServers;
	}

	protected void addUnreachable(PluginInfoServer server) {
		this.unreachableServers.add(server.getURL());
	}
}

/*
 * Keeps a registry of plugin handlers, indexed both by dotted key and by unpacked directory, and
 * fills it by walking the profile directory, unpacking any pending plugin archive and creating a
 * handler for each directory it has not seen before. refresh() drives the life cycle: it drops
 * deleted handlers and unloads updated ones, then either hands over to the runtime handler when
 * that one changed, or loads every handler and afterwards initializes each one, registering the
 * resulting plugin objects for type lookup by find. Install, upload, publish and search are
 * delegated to protocol handlers taken from extension points of the "runtime" plugin context.
 * Server lists, deleted-plugin marks and the default-plugin timestamp are persisted in the
 * configuration.
 */
package ch.ethz.dcg.plugin;

import ch.ethz.dcg.plugin.util.Dependencies;
import ch.ethz.dcg.plugin.util.FileUtils;
import ch.ethz.dcg.plugin.util.PluginUtils;
import ch.ethz.dcg.plugin.util.SimpleContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * This class loads all plugins found
 * in the plugin directory.
 */
public class PluginContainerImpl implements PluginContainer, Disposable {
	/**
	 * Joins path segments into plugin keys (profile subdirectory net/foo becomes key "net.foo")
	 * and joins config prefixes to keys, as in "deleted.net.foo".
	 */
	public static final char SEPARATOR = '.';

	protected static final String PLUGIN_CONFIG_FILE_NAME_SUFFIX = ".config";
	/**
	 * The configuration variable name for the
	 * boolean value to store if a plugin will
	 * be loaded.
	 */
	protected static final String CONFIG_STOPPED_PREFIX = "stopped";

	/**
	 * "deleted.<key>" is set to "true" by deletePlugin and removed by installPlugin;
	 * installDefaultPlugins will not install a new default plugin that carries this mark.
	 */
	protected static final String CONFIG_DELETED_PREFIX = "deleted";

	private static final String CONFIG_UPDATE_SERVERS = "update_servers";
	private static final String CONFIG_INSTALL_SERVERS = "install_servers";
	private static final String CONFIG_PUBLISH_SERVERS = "publish_servers";
	private static final String CONFIG_DOWNLOAD_SERVERS = "download_servers";
	private static final String CONFIG_TRUSTED_SERVERS = "trusted_servers";

	/**
	 * Holds the lastModified value of the default versions file, written only once every default
	 * plugin has installed without error.
	 */
	private static final String DEFAULT_PLUGINS_TIMESTAMP = "timestamp.default_plugins";

	protected static final String VERSIONS_FILE_NAME = "versions.txt";
	protected static final String VERSIONS_FILE_NAME_XML = "versions.xml";

	public static final String EXTENSION_POINT_SEARCH_PROTOCOLS = "search.protocol";
	public static final String EXTENSION_POINT_DOWNLOAD_PROTOCOLS = "download.protocol";
	public static final String EXTENSION_POINT_UPLOAD_PROTOCOLS = "upload.protocol";
	public static final String EXTENSION_POINT_PUBLISH_PROTOCOLS = "publish.protocol";

	/**
	 * The directory where all the plugins are.
	 */
	private final File profileDir;

	private final File defaultPluginsDir;

	/**
	 * Contains all loaded services
	 */
	protected SimpleContainer class2pluginMapping;

	/**
	 * The plugin container's configuration file
	 */
	protected final Configuration configuration;

	protected final Dependencies dependencies;

	/**
	 * Kept in step with files: a handler added to or dropped from one map is added to or dropped
	 * from the other.
	 */
	private Hashtable<String, PluginHandler> handlers = new Hashtable<String, PluginHandler>();
	/**
	 * Keyed by the absolute unpacked plugin directory, so findPlugins can tell whether a directory
	 * already has a handler.
	 */
	private Hashtable<File, PluginHandler> files = new Hashtable<File, PluginHandler>();

	protected HashMap<Class<?>, Object> usableObjects;

	private RuntimePluginHandler runtimeHandler;

	private boolean ready = false;

	/**
	 * The runtime handler is registered in both maps before any scan, so it is never created again
	 * by findPlugins; handler must not be null, while a null usableComponents becomes an empty
	 * map.
	 */
	public PluginContainerImpl(Configuration configuration,
			File profileDir, File defaultPluginsDir, HashMap<Class<?>, Object> usableComponents,
			Dependencies dependencies,
			RuntimePluginHandler handler) {
		
		this.defaultPluginsDir = defaultPluginsDir;
		
		this.configuration = configuration;

		this.profileDir = profileDir;

		this.usableObjects = (usableComponents == null ? new HashMap<Class<?>, Object>()
				: usableComponents);
		
		this.dependencies = dependencies;
		
		this.runtimeHandler = handler;
		
		this.handlers.put(handler.getKey(), handler);
		this.files.put(handler.getFile().getAbsoluteFile(), handler);
	}

	public void refresh() {
		// Cleared for the whole refresh; the finally block sets it again even when a step throws.
		setReady(false);

		try {
			// remove all services
			class2pluginMapping = new SimpleContainer();
			
			boolean hasRuntimeUpdate = false;
			
			Iterator<PluginHandler> iterator = handlers.values().iterator();
			
			while (iterator.hasNext()) {
				PluginHandler handler = iterator.next();
				
				// A handler whose file is gone is removed from both maps and from the dependencies
				// before unloading; an updated handler is only unloaded and stays registered so
				// the load pass picks up its new code.
				if (!handler.getFile().exists()) {
					// the plugin was deleted.
					iterator.remove();
					this.files.remove(handler.getFile());
					this.dependencies.removePlugin(handler.getKey());
					handler.unload();
					
					if (handler == this.runtimeHandler) {
						hasRuntimeUpdate = true;
					}
				}
				else if (handler.hasUpdate()) {
					// the plugin was updated.
					handler.unload();
					
					if (handler == this.runtimeHandler) {
						hasRuntimeUpdate = true;
					}
				}
			}
			
			// System.gc is only a request to the JVM, so nothing after this depends on a
			// collection having happened.
			System.gc();
			System.gc();
			
			// When the runtime plugin itself was deleted or updated, control passes to it and no
			// other plugin is loaded or started in this pass.
			if (hasRuntimeUpdate) {
				this.runtimeHandler.handleRuntimeUpdate();
			}
			else {

				// Every plugin is loaded before any is initialized, so each init call can already
				// reach the other loaded plugins.
				findAndLoadPlugins();
				
				// plugins are started 
				// so they can use other plugins
				iterator = handlers.values().iterator();
				
				while (iterator.hasNext()) {
					PluginHandler handler = iterator.next();
					
					try {
						// A null result registers nothing; an exception from one plugin is printed
						// and the remaining plugins are still started.
						Object plugin = handler.init();
						if (plugin != null) {
							// and register all services
							class2pluginMapping.register(plugin);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
		}
		finally {
			setReady(true);
		}
	}

	/**
	 * Looks for new plugins and loads all plugins, but does not start them.
	 */
	private void findAndLoadPlugins() {
		// The scan runs first so handlers created for new directories are loaded in the same pass;
		// a failing load is printed and does not stop the others.
		findPlugins(profileDir);
		
		Iterator<PluginHandler> iterator = handlers.values().iterator();
		
		while (iterator.hasNext()) {
			PluginHandler handler = iterator.next();
			
			try {
				handler.load();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * It recursively searches for plugins.
	 * 
	 * @param directory
	 */
	private void findPlugins(File directory) {
		String directoryName = directory.getName();
		// Neither the unpacked definition directory nor an archive of that name is searched for
		// further plugins.
		if (PLUGIN_DEFINITION_DIR_NAME.equals(directoryName)) {
			return;
		}
		if (directoryName.equals(NEW_PLUGIN_DEFINITION_FILE_NAME)) {
			return;
		}
		// listFiles returns null for a plain file or when the directory cannot be read, which ends
		// the recursion on that branch.
		File[] files = directory.listFiles();
		if (files == null)
			return;

		for (int i = 0; i < files.length; i++) {
			File pluginDir = files[i];
			
			// Each child is tried as a plugin directory; only a child that holds an unpacked
			// definition directory, possibly just extracted, gets a handler.
			File unzippedPluginDir = this.extract(pluginDir);
			
			if (unzippedPluginDir.exists()) {
				PluginHandler handler = this.files.get(unzippedPluginDir);
				
				if (handler == null) {
				
					// The key is the path relative to the profile directory with separators
					// replaced: profile /p and pluginDir /p/net/foo give "net/foo" and then
					// "net.foo".
					String key = pluginDir.getAbsolutePath().substring(
							profileDir.getAbsolutePath().length() + 1).replace(
							File.separatorChar, SEPARATOR);
					
					handler = new DefaultPluginHandler(key, unzippedPluginDir, this);
					this.handlers.put(key, handler);
					this.files.put(unzippedPluginDir, handler);
					
					// When a new plugin appears, every plugin listed as depending on its key is
					// unloaded so the following load pass reloads it; the list is copied before it
					// is walked.
					Iterator<String> iterator = new ArrayList<String>(this.dependencies.getDependentPlugins(key)).iterator();
					
					while (iterator.hasNext()) {
						String dkey = iterator.next();
						PluginHandler dhandler = this.getHandler(dkey);
						
						if (dhandler != null) {
							dhandler.unload();
						}
					}
					
				}
			}
			
			// Recursion continues into every child, plugin or not, so a plugin nested below
			// another one is found and keyed by its full dotted path.
			findPlugins(pluginDir);
		}
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isReady() {
		return this.ready;
	}

	public PluginContext getPluginContext() {
		// Relies on a handler registered under key "runtime"; every protocol handler lookup goes
		// through this context.
		return this.getHandler("runtime").getPluginContext();
	}

	/**
	 * When a pending archive exists, the old definition directory is replaced by the archive's
	 * content and the archive is deleted, so each archive is unpacked only once.
	 */
	private File extract(File pluginDir) {
		File zippedPluginFile = new File(pluginDir.getAbsolutePath()
				+ File.separator + NEW_PLUGIN_DEFINITION_FILE_NAME);
		File unzippedPluginDir = new File(pluginDir.getAbsolutePath()
				+ File.separator + PLUGIN_DEFINITION_DIR_NAME);
		
		if (zippedPluginFile.exists()) {
			System.gc();
			System.gc();
			
			try {
				FileUtils.delete(unzippedPluginDir);
				unzippedPluginDir.mkdir();
				FileUtils.extract(new FileInputStream(zippedPluginFile),
						unzippedPluginDir);
				zippedPluginFile.delete();
			}
			catch (IOException e) {
				e.printStackTrace();
				
				// the plugin.zip is corrupt
				// delete the bin directory
				// so the corrupt plugin will
				// not be loaded
				FileUtils.delete(unzippedPluginDir);
			}
		}
		
		return unzippedPluginDir;
	}

	/**
	 * Installs or updates bundled default plugins, but only when the versions file is newer than
	 * the stored timestamp: with stored 0 and file time 1000 it proceeds, with stored 1000 it
	 * returns at once.
	 */
	void installDefaultPlugins() {
		if (defaultPluginsDir == null) return;
		
		File versionsFile = new File(defaultPluginsDir.getAbsolutePath() + File.separator + VERSIONS_FILE_NAME);
	    
	    if (!versionsFile.exists()) return;
	    
	    // A stored value that is not a number makes Long.parseLong throw NumberFormatException.
	    long currentTimestamp = Long.parseLong(configuration.get(DEFAULT_PLUGINS_TIMESTAMP, "0"));
	    
	    long defaultTimestamp = versionsFile.lastModified();
	    
	    if (currentTimestamp >= defaultTimestamp) return;
	    
	    // the installed plugins and their versions, to compare the default ones with
	    findAndLoadPlugins();
	    
	    HashSet<PluginInfoServer> profileServers = new HashSet<PluginInfoServer>();
  	    // Flagged as an update server, so hasUpdatePermission holds for every plugin key found in
  	    // the default directory.
  	    profileServers.add(new PluginInfoServerImpl("profile://" + defaultPluginsDir.getAbsolutePath(), true));
	    
	    PluginInfos updates = findPlugins(profileServers);
	    // a default plugin that fails to install is tried again on the next start
	    boolean installed = true;
	    
	    for (Map.Entry<String, PluginInfo> entry : updates.getUpdatedPlugins()) {
	    	PluginInfo info = entry.getValue();
	    	System.err.println("update " + info.getKey() + " with new default version");
	    	
	    	try {
	    		// Installed without refresh; the archive is unpacked on the next scan.
	    		installPlugin(info, false);
	    	}
			catch (ContainerException ce) {
				ce.printStackTrace();
				installed = false;
			}
	    }
	    
	    for (PluginInfo info : updates.getNewPlugins()) {
	    	boolean deleted = "true".equals(configuration.get(CONFIG_DELETED_PREFIX + SEPARATOR + info.getKey()));
	    	
	    	if (!deleted) {
	    		System.err.println("install default plugin " + info.getKey());
	    		
	    		try {
		    		installPlugin(info, false);
	    		}
				catch (ContainerException ce) {
					ce.printStackTrace();
					installed = false;
				}
	    	}
	    }
	    
	    // On any failed install the timestamp is left unchanged, so the whole default set is
	    // checked again on the next call.
	    if (installed) {
	    	configuration.set(DEFAULT_PLUGINS_TIMESTAMP, Long.toString(defaultTimestamp));
	    	configuration.save();
	    }
	}

	public Object get(String key) {
		PluginHandler handler = this.getHandler(key);
		// Returns null for an unknown key.
		return (handler == null ? null : handler.getInstance());
	}

	public Collection<Object> find(Object objQuery) {
		// A Class query searches only objects registered by refresh's init loop.
		if (objQuery instanceof Class<?>) {
			return class2pluginMapping.find((Class<?>) objQuery);
		}

		// Any other query is turned into a regular expression that must match the whole key, so
		// "net\\..*" matches "net.foo"; a handler whose getInstance throws is left out.
		String query = objQuery.toString();

		Vector<Object> plugins = new Vector<Object>();
		
		for (PluginHandler handler : this.handlers.values()) {
			if (handler.getKey().matches(query)) {
				try {
					plugins.add(handler.getInstance());
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return plugins;
	}

	public Object findFirst(Object query) {
		Collection<Object> collection = find(query);

		// With a key pattern, which match comes first follows the Hashtable's iteration order.
		if (collection.size() == 0) {
			return null;
		}

		return collection.iterator().next();
	}

	public void dispose() {
		for (PluginHandler handler : this.handlers.values()) {
			try {
				// The runtime handler is left loaded; every other handler is unloaded even if an
				// earlier one throws.
				if (handler != this.runtimeHandler) {
					handler.unload();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public File getDirectory() {
		return this.profileDir;
	}

	public void installPlugin(PluginInfo info, boolean refresh) {
		try {
			// The deleted mark is cleared and saved first, so a plugin installed again is no
			// longer skipped as a default.
			this.configuration.remove(CONFIG_DELETED_PREFIX + SEPARATOR + info.getKey());
			this.configuration.save();
			
			// The key maps back to a directory: "net.foo" becomes <profile>/net/foo.
			File pluginDirectory = new File(this.profileDir.getAbsolutePath() + File.separator + info.getKey().replace(SEPARATOR, File.separatorChar));
			pluginDirectory.mkdirs();
			
			File pluginFile = new  File(pluginDirectory + File.separator + NEW_PLUGIN_DEFINITION_FILE_NAME);
			
			DownloadHandler handler = (DownloadHandler) getProtocolHandler(PluginUtils.getProtocol(info.getUrl()), EXTENSION_POINT_DOWNLOAD_PROTOCOLS);
			// The download lands as the pending archive, which findPlugins unpacks on the next
			// refresh.
			handler.downloadPlugin(info, pluginFile);
			
			if (refresh) {
				this.refresh();
			}
		}
		catch (IOException e) {
			// An IOException is rethrown as a ContainerException naming the key and URL.
			throw new ContainerException("Unable to install/update the plugin '"
					+ info.getKey() + "' from '" + info.getUrl() + "'", null, e);
		}
	}

	public void uploadPlugin(PluginInfo info, String zipFileName, String downloadServer) {
		// The protocol is taken from the server address, not from the plugin's own URL.
		UploadHandler handler = (UploadHandler) getProtocolHandler(PluginUtils.getProtocol(downloadServer), EXTENSION_POINT_UPLOAD_PROTOCOLS);
		handler.uploadPlugin(info, new File(zipFileName), downloadServer);
	}

	public void publishPlugin(PluginInfo info, String publishServer) {
		PublishHandler handler = (PublishHandler) getProtocolHandler(PluginUtils.getProtocol(publishServer), EXTENSION_POINT_PUBLISH_PROTOCOLS);
		handler.publishPlugin(publishServer, info);
	}

	public void deletePlugin(String key) {
		PluginHandler handler = this.getHandler(key);
		
		if (handler != null) {
			// The mark is saved before the files go, so installDefaultPlugins will not reinstall
			// this plugin.
			this.configuration.set(CONFIG_DELETED_PREFIX + PluginContainerImpl.SEPARATOR + key, "true");
			this.configuration.save();
			
			// The plugin is unloaded before its directory is deleted; the following refresh then
			// finds the file missing and drops the handler. An unknown key does nothing.
			handler.unload();
			
			System.gc();
			System.gc();
			
			FileUtils.delete(handler.getDirectory());
			
			this.refresh();
		}
	}

	public PluginInfos findPlugins() {
		// Searches the configured update and install servers plus every update URL named in a
		// loaded plugin descriptor.
		return findPlugins(collectServers(true));
	}

	public PluginInfos findPlugins(Collection<PluginInfoServer> servers) {
		PluginInfosImpl versions = new PluginInfosImpl(this);

		for (PluginInfoServer server : servers) {
			// A server that fails is recorded as unreachable and the search goes on with the next
			// one.
			try {
				SearchHandler handler = (SearchHandler) getProtocolHandler(server.getProtocol(), EXTENSION_POINT_SEARCH_PROTOCOLS);
				
				handler.findPlugins(server, versions);
			}
			catch (Exception e) {
				e.printStackTrace();
				versions.addUnreachable(server);
			}
		}

		return versions;
	}

	private Object getProtocolHandler(String protocol, String extensionPointId) {
		// The protocol name selects an extension of the given extension point in the runtime
		// context, and its "@handler" instance is the handler; no matching extension, or a class
		// that cannot be loaded, raises a ContainerException.
		ExtensionPoint protocolExtensionPoint = getPluginContext().getExtensionPoint(extensionPointId);
		Extension protocolExtension = protocolExtensionPoint.findExtension(protocol);
		
		if (protocolExtension != null) {
			try {
				return protocolExtension.getInstance("@handler");
			}
			catch (ClassNotFoundException e) {
				throw new ContainerException("Unable to load the handler for the protocol '" + protocol + "'.", getPluginContext().getKey(), e);
			}
		}
		else {
			throw new ContainerException("Protocol '" + protocol + "' not found.", getPluginContext().getKey());
		}
	}

	private Collection<PluginInfoServer> collectServers(
			boolean includePluginDescriptor) {
		// Keyed by URL, so a URL listed more than once becomes a single server.
		HashMap<String, PluginInfoServer> servers = new HashMap<String, PluginInfoServer>();

		Collection<String> trusted = getTrustedServers();

		for (String url : getUpdateServers()) {
			servers.put(url, new PluginInfoServerImpl(url, true, trusted.contains(url)));
		}

		for (String url : getInstallServers()) {
			servers.put(url, new PluginInfoServerImpl(url, true, trusted.contains(url)));
		}

		if (includePluginDescriptor) {
			for (PluginHandler handler : this.getHandlers()) {
				PluginDescriptor descriptor = handler.getDescriptor();
				String url = (descriptor != null ? descriptor.getUpdateUrl() : null);

				if (descriptor != null && url != null && url.length() > 0) {
					PluginInfoServerImpl server = (PluginInfoServerImpl) servers.get(url);

					if (server == null) {
						server = new PluginInfoServerImpl(url, false, trusted.contains(url));
						servers.put(url, server);
					}

					server.addUpdatePermission(handler.getKey());
				}
			}
		}

		return servers.values();
	}

	public Collection<String> getUpdateServers() {
		// Each getter splits the stored comma-separated list; the default "" applies when nothing
		// is stored.
		return PluginUtils.split(this.configuration.get(CONFIG_UPDATE_SERVERS, ""), ',');
	}

	public void setUpdateServers(Collection<String> servers) {
		setServers(CONFIG_UPDATE_SERVERS, servers);
	}

	public Collection<String> getInstallServers() {
		return PluginUtils.split(this.configuration.get(CONFIG_INSTALL_SERVERS, ""), ',');
	}

	public void setInstallServers(Collection<String> servers) {
		setServers(CONFIG_INSTALL_SERVERS, servers);
	}

	public Collection<String> getPublishServers() {
		return PluginUtils.split(this.configuration.get(CONFIG_PUBLISH_SERVERS, ""), ',');
	}

	public void setPublishServers(Collection<String> servers) {
		setServers(CONFIG_PUBLISH_SERVERS, servers);
	}

	public Collection<String> getDownloadServers() {
		return PluginUtils.split(this.configuration.get(CONFIG_DOWNLOAD_SERVERS, ""), ',');
	}

	public void setDownloadServers(Collection<String> servers) {
		setServers(CONFIG_DOWNLOAD_SERVERS, servers);
	}

	public Collection<String> getTrustedServers() {
		return PluginUtils.split(this.configuration.get(CONFIG_TRUSTED_SERVERS, ""), ',');
	}

	public void setTrustedServers(Collection<String> servers) {
		setServers(CONFIG_TRUSTED_SERVERS, servers);
	}

	/**
	 * Stores a server list as a comma separated value; null (searching disabled) stores an empty list.
	 */
	private void setServers(String configKey, Collection<String> servers) {
		this.configuration.set(configKey, servers == null ? "" : PluginUtils.join(servers, ","));
		this.configuration.save();
	}

	public PluginContext getPluginContext(String key) {
		PluginHandler handler = this.getHandler(key);
		
		return (handler == null ? null : handler.getPluginContext());
	}

	public Dependencies getDependencies() {
		return dependencies;
	}
	
	public Collection<PluginHandler> getHandlers() {
		// A copy, so callers may iterate while refresh changes the registry.
		return new ArrayList<PluginHandler>(this.handlers.values());
	}

	public PluginHandler getHandler(String key) {
		return this.handlers.get(key);
	}

	public Configuration getConfiguration() {
		return this.configuration;
	}

	public Collection<String> getDependentPlugins(String pluginKey, boolean recursive) {
		return this.dependencies.getDependentPlugins(pluginKey, recursive);
	}
}

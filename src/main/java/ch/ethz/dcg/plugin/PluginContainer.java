package ch.ethz.dcg.plugin;

import java.util.Collection;

/**
 * This class maintains the plugins for the specified application.
 */
public interface PluginContainer
{
  /**
   * A zip with this name in a plugin directory is extracted into bin on the next start and then
   * deleted.
   */
  static final String NEW_PLUGIN_DEFINITION_FILE_NAME = "plugin.zip";
  /**
   * The descriptor inside bin marks the plugin as installed.
   */
  static final String PLUGIN_DESCRIPTOR_FILE_NAME = "plugin.xml";
  
  /**
   * Name of the directory inside a plugin's folder that holds its extracted contents.
   */
  static final String PLUGIN_DEFINITION_DIR_NAME = "bin";
  
  /**
   * Returns all the extension objects of the extension point
   * specified in <tt>query</tt> parameter.
   * 
   * @param query interface name of extension point
   * 
   * @return extension objects
   */
  Collection<Object> find(Object query);
  
  /**
   * Returns the first extension object of the extension point
   * specified in <tt>query</tt> parameter.
   * 
   * @param query interface name of extension point
   * 
   * @return extension object
   */
  Object findFirst(Object query);
  
  /**
   * Returns the object of an extension point specified by it's ID.
   * 
   * @param id ID of extension point
   * 
   * @return extension point object
   */
  Object get(String id);
  
  /**
   * Find the plugins, which are having updates on any update servers
   * and also find the plugins, which are available on any install server.
   * 
   * @return plugin infos
   * 
   * @see PluginInfo
   * @see PluginInfos
   * @see PluginInfoServer
   */
  PluginInfos findPlugins();

  
  /**
   * Refresh the plugin list by re-checking each plugin file status.
   */
  void refresh();

  /**
   * Checks if the plugins can be started or not.
   * 
   * @return <tt>true</tt> if the plugin is ready, otherwise it returns <tt>false</tt>.
   */
  boolean isReady();

  /**
   * Install the specified plugin, which is available on any install server.
   * 
   * @param info information of the plugin that needs to be installed.
   * 
   * @param refresh whether refresh the plugins list or not
   */
  void installPlugin(PluginInfo info, boolean refresh);
  
  /**
   * Upload the specified plugin to the server.
   * 
   * @param pluginInfo plugin informations
   * 
   * @param zipFileName plugin zip file name
   * 
   * @param downloadServer upload server URL
   * 
   * @see #setDownloadServers(Collection)
   */
  void uploadPlugin(PluginInfo pluginInfo, String zipFileName, String downloadServer);
  
  /**
   * Publishes the specified plugin in the server.
   * 
   * @param pluginInfo plugin informations
   * 
   * @param publishServer publish server URL
   * 
   * @see #setPublishServers(Collection)
   */
  void publishPlugin(PluginInfo pluginInfo, String publishServer);

  /**
   * Delete the specified extension point plugin.
   * @param id ID of extension point.
   */
  void deletePlugin(String id);

  /**
   * The plugins are periodically checked for the new versions or available
   * on all the servers that are set here.
   */
  Collection<String> getUpdateServers();

  /**
   * Get the install servers.
   * 
   * @see #getUpdateServers()
   */
  Collection<String> getInstallServers();

  /**
   * Gets the server URLs to which the plugins can be
   * published.
   * 
   *  @see #setPublishServers(Collection)
   */
  Collection<String> getPublishServers();

  /**
   * Gets the server URLs to which the plugins can be
   * uploaded.
   */
  Collection<String> getDownloadServers();

  /**
   * By default, Any machines on the internet can access the
   * repository or the plugin update/download servers if they knows the URL.
   * You can restrict the accessibility only to known machines by using this method.
   */
  Collection<String> getTrustedServers();

  /**
   * The plugins are periodically checked for the new versions or available
   * on the servers that are set here.
   * 
   * @param servers servers or null if the plugin search needs to be disabled.
   * 
   * @see #getUpdateServers()
   */
  void setUpdateServers(Collection<String> servers);

  /**
   * Sets the install servers.
   * 
   * @see #setUpdateServers(Collection)
   */
  void setInstallServers(Collection<String> servers);

  /**
   * Sets the server URLs to which the plugins can be
   * published.
   * 
   * @see #getPublishServers()
   */
  void setPublishServers(Collection<String> servers);

  /**
   * Sets the plugin uploading server URLs. 
   * 
   * @see #getDownloadServers()
   */
  void setDownloadServers(Collection<String> servers);

  /**
   * Restricts the accessibility only to specified machines.
   * 
   * @see #getTrustedServers()
   */
  void setTrustedServers(Collection<String> servers);

  /**
   * Destroys the plugin container.
   */
  void dispose();
  
  /**
   * Returns the handler registered under the given plugin key.
   */
  PluginHandler getHandler(String key);
  
  /**
   * Returns the handlers of all plugins held by the container.
   */
  Collection<PluginHandler> getHandlers();
  
  /**
   * Returns the collection of plugin keys for the plugins that are
   * dependent on the specified one.
   * 
   * @param key plugin key
   * 
   * @param recursive flag
   * 
   * @return the collection of dependent plugin keys
   */
  Collection<String> getDependentPlugins(String key, boolean recursive);
}

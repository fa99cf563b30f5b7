package ch.ethz.dcg.plugin;

import java.io.File;

/**
 * A handler is loaded and then initialized; the factory calls load before init and casts the
 * result of init to PluginContainer for the runtime plugin.
 */
public interface PluginHandler
{
  /**
   * Unload the plugin from the Container 
   */
  void unload();
  
  /**
   * Load the plugin in the Container 
   */
  void load();
  
  /**
   * Initialize the plugin by the Container
   * 
   * @return Plugin life-cycle object
   */
  Object init();
  
  /**
   * Get the plugin class loader
   * @return Class loader
   */
  ClassLoader getSharedClassLoader();

  /**
   * Gets the plugins key.
   * 
   * @return key
   */
  String getKey();

  /**
   * Gets the instance of the plugin by which it can access itself
   * 
   * @return instance of plugin
   */
  Object getInstance();
  
  /**
   * Gets the name of plugin
   * @return name of the plugin
   */
  String getName();

  /**
   * Gets the plugin descriptor
   * @return plugin descriptor
   */
  PluginDescriptor getDescriptor();
  
  /**
   * Gets the plugin definition file
   * @return definition file
   */
  File getFile();

  /**
   * Whether there exists an update or not.
   * <tt>true</tt>, if updated version available, <tt>false</tt> otherwise.
   */
  boolean hasUpdate();
  
  /**
   * Get the instance for context for plugin. It provides access to the services
   * from plugin to the application.
   * @return plugin context
   * @see PluginContext
   */
  PluginContext getPluginContext();
  
  /**
   * Get the directory where the plugin extracts itself.
   */
  File getDirectory();
}

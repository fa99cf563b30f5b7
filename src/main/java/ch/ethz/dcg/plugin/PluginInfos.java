package ch.ethz.dcg.plugin;

import java.util.Map;
import java.util.Set;

/**
 * This interface provides informations about plugin,
 * which are available on the update servers.
 * 
 * @see PluginInfo
 * @see PluginInfoServer
 */
public interface PluginInfos
{
  /**
   * Adds a plugin info object with the given informations to the
   * collection of available plugins.
   */
  public void addInfo(String key, String version, String name, String description, String url, PluginInfoServer server);

  /**
   * Returns a plugin info object for the specified parameter.
   * 
   * @param key plugin key
   * @param version version of the plugin
   * @param server server URL
   * 
   * @return a plugin info 
   */
  public PluginInfo getInfo(String key, String version, String server);
  
  /**
   * Returns the collection of new plugins, which are available on the
   * update servers.
   * 
   * @return the collection of new plugins
   * 
   * @see PluginInfo
   */
  public Set<PluginInfo> getNewPlugins();
  
  /**
   * Checks whether the new plugins available or not on the update servers.
   * 
   * @return <tt>true</tt> if new plugins available, otherwise <tt>false</tt>
   */
  public boolean hasNewPlugins();
  
  /**
   * Returns the collection of updated plugins, which are available on the
   * update servers. If it contains more than one update for a particular 
   * plugin, then the later one will be considered and delivered in the
   * collection.
   * 
   * @return the collection of updated plugins
   * 
   * @see PluginInfo
   */
  public Set<Map.Entry<String, PluginInfo>> getUpdatedPlugins();

  /**
   * Checks whether the updated plugins available or not on the update servers.
   * 
   * @return <tt>true</tt> if updated plugins available, otherwise <tt>false</tt>
   */
  public boolean hasUpdatedPlugins();

  /**
   * Returns the collection of URLs, which are updated when the plugins
   * are being searched but couldn't be reached due to some network
   * or other problems, however it returns the URLs, which are reached.
   * 
   * @return collection of urls
   */
  public Set<String> getUnreachableServers();
}

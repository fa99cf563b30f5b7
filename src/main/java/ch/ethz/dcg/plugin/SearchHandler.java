package ch.ethz.dcg.plugin;

/**
 * The SearchHandler interface is for a class which searches for plugins on a plugin server.
 */
public interface SearchHandler
{
  /**
   * Find all plugins on the given server.
   * @param server the server url, protocol etc.
   * @param infos where to store these informations
   */
  public void findPlugins(PluginInfoServer server, PluginInfos infos);
}

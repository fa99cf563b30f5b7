package ch.ethz.dcg.plugin;

/**
 * The PublishHandler interface is for a class which
 * implements a protocol to publish the plugin descriptor
 * for sharing informations with other users of the plugin
 * 
 */
public interface PublishHandler 
{
  /**
   * Publish the plugin in the container
   * @param serverUrl the server url
   * @param info the plugin descriptor
   */
  public void publishPlugin(String serverUrl, PluginInfo info);
}

package ch.ethz.dcg.plugin;

/**
 * One configured server, used by the container to search for new plugins and updates.
 */
public interface PluginInfoServer
{
  /**
   * Returns whether the server is meant for installation or update. 
   * 
   * @return <tt>true</tt> if install server, otherwise return <tt>false</tt>
   */
  public boolean isInstallServer();
  
  /**
   * Return whether the server is meant for trusted plugins or not.
   * 
   * @return <tt>true</tt> if trusted server's, otherwise return <tt>false</tt>
   */
  public boolean isTrustedServer();
  
  /**
   * Return whether this server has the permission to update the
   * specified plugin. The permission will be retrieved from the server.
   * 
   * @param key plugin key
   * 
   * @return <tt>true</tt> if it has permission, otherwise return <tt>false</tt>
   */
  public boolean hasUpdatePermission(String key);
  
  /**
   * Returns the URL of the server.
   * 
   * @return server URL
   */
  public String getURL();
  
  /**
   * Returns the protocol of the server.
   * 
   * @return server protocol
   */
  public String getProtocol();
}

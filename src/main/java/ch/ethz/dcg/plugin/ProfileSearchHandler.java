package ch.ethz.dcg.plugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * This plugin handler searches for updates in a directory on the local file system.
 * 
 * The directory must contain a versions.txt file which contains a list of all plugins with their 
 * version number in the property file format.
 * 
 * [plugin-key].version=[version], e.g. ch.ethz.dcg.thread.version=1.0.0
 * 
 * The plugin directory must be in the following structure:
 * directory/[key as path]/plugin.zip, e.g. directory/ch/ethz/dcg/thread/plugin.zip
 * The search server is defined in the profile.xml:
 * <pre>
 * <server url="profile://resources/plugins/" install="true" />
 * </pre>
 * @see PluginInfo
 */
public class ProfileSearchHandler implements SearchHandler
{
  /**
   * Reads versions.txt from the profile directory and reports each listed plugin to infos; a
   * missing or unreadable file becomes a ContainerException naming the server URL.
   */
  public void findPlugins(PluginInfoServer server, PluginInfos infos)
  {
    Properties properties = new Properties();
    try
    {
      String dir = getProfileDirectory(server);
      File file = new File(dir + "/" + PluginContainerImpl.VERSIONS_FILE_NAME);
      InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
      try
      {
        properties.load(inputStream);
      }
      finally
      {
        inputStream.close();
      }
    }
    catch (IOException ioe)
    {
      throw new ContainerException("Unable to download the version file from '" + server.getURL() + "'.", null , ioe);
    }
    parseVersionFile(properties, infos, server);
  }
  
  
  /**
   * Parse the versions.txt. The versions.txt file is a simple property file
   * where each line is "pluginKey.version=version" e.g.
   * 
   * <pre>
   * ch.ethz.dcg.plugin.version=1.0.0
   * ch.ethz.dcg.guiplugin.version=2.0.0
   * ch.ethz.dcg.plugin.installer.version=1.0.0
   * </pre>
   * 
   * Entries whose key does not end with ".version" are ignored.
   */
  protected void parseVersionFile(Properties properties, PluginInfos infos, PluginInfoServer server)
  {
    for (Map.Entry<Object, Object> entry : properties.entrySet())
    {
      // Properties.load only produces String keys and values, so these casts hold for a loaded
      // file.
      String key = (String)entry.getKey();
      if(! key.endsWith(".version")) continue;
      // Example: "ch.ethz.dcg.thread.version" becomes the plugin key "ch.ethz.dcg.thread".
      key = key.substring(0, key.length() - ".version".length());
      String version = (String) entry.getValue();
      // Name and description are empty since versions.txt holds only versions.
      infos.addInfo(key, version, "", "", getDownloadUrl(server, key), server);
    }
  }
  
  protected String getDownloadUrl(PluginInfoServer server, String pluginKey)
  {
    return "file:///" + getProfileDirectory(server) + "/" + pluginKey.replace('.','/') + "/" + PluginContainer.NEW_PLUGIN_DEFINITION_FILE_NAME;
  }
  
  private String getProfileDirectory(PluginInfoServer server)
  {
    return server.getURL().substring("profile://".length());
  }
}

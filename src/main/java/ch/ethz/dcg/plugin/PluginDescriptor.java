package ch.ethz.dcg.plugin;

import java.util.Collection;
import java.util.Hashtable;

/**
 * This interface provides the methods, which allows to read and change the plugin
 * descriptor information. Whenever an instance of the plugin is created, the
 * plugin defining class checks the <tt>plugin.xml</tt> file and creates the required
 * data objects to access the information that is defined in the plugin.xml
 * file.
 */
public interface PluginDescriptor
{
  /**
   * Gets the plugin key.
   * 
   * @return key
   */
  public String getKey();

  /**
   * Gets the name of the plugin.
   * 
   * @return plugin name
   */
  public String getName();

  /**
   * Gets the version of the plugin.
   * 
   * @return version of the plugin
   */
  public String getVersion();

  /**
   * Gets the extension point of this plugin or other plugins via id.
   * 
   * @param id id of the extension point.
   * 
   * @return extension point
   * 
   * @see ExtensionPoint
   */
  public ExtensionPoint getExtensionPoint(String id);
  
  /**
   * Gets all the extensions that are declared in this plugin.
   * 
   * @return collection of extensions
   * 
   * @see Extension
   */
  public Collection<Extension> getExtensions();
  
  /**
   * Gets the class name of the plugin life-cycle implementation.
   * 
   * @return plugin life-cycle implementation class name 
   */
  public String getClassName();
  
  /**
   * Gets the required plugins from this plugin.
   * 
   * @return collection of plugin keys with exception flag.
   */
  public Hashtable<String, Boolean> getRequiredPlugins();
  
  /**
   * Gets the extension points of this plugin.
   * 
   * @return collection of extension points.
   */
  public Hashtable<String, ExtensionPoint> getExtensionPoints();
  
  /**
   * Gets the plugin's description.
   * 
   * @return plugin's description in the plugin.xml file
   */
  public String getDescription();
  
  /**
   * Gets the update server URL of this plugin.
   * 
   * @return update server URL
   */
  public String getUpdateUrl();
}

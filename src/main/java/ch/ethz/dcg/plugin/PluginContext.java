package ch.ethz.dcg.plugin;

import java.io.File;
import java.util.HashMap;

/**
 * This interface provides access to the plugin context.
 * An instance of PluginContext can be retrieved from the method
 * <tt>PluginHandler.getPluginContext()</tt>.
 * 
 */
public interface PluginContext
{
  /**
   * Gets the specified file as plugin's IO object. This file can be
   * from plugin jar or if it is an external file it will be available
   * in the plugin's installation directory.
   * 
   * @param path path of the file
   * 
   * @return the file as IO object
   */
  public File getFile(String path);
  
  /**
   * Get the resource content as a byte array from the plugin.
   * <pre>
   * Eg : getResource("/org/jmol/appletres/simple.jmol.spt")
   * </pre>
   * @param path path of the resource.
   * 
   * @return the content of the resource 
   */
  public byte[] getResource(String path);
  
  /**
   * Get the configuration properties object.
   * 
   * @param file file name
   * 
   * @return configuration properties object
   */
  public Configuration getConfiguration(String file);
  
  /**
   * Get the default configuration properties object.
   * 
   * @return configuration properties object
   */
  public Configuration getDefaultConfiguration();
  
  /**
   * Gets the instance of the specified class from the shared
   * classes by creating and assigning this plugin in those
   * classes, which has Context field, which is implementing
   * the Context interface.
   * 
   * @param clazz service class name
   * 
   * @return service instance
   */
  public Object lookup(Class<?> clazz);
  
  /**
   * Gets the plugin key.
   * 
   * @return plugin key
   */
  public String getKey();
  
  /**
   * Gets the plugin name.
   * 
   * @return plugin name
   */
  public String getName();
  
  /**
   * Gets the plugin's version.
   * 
   * @return plugin version
   */
  public String getVersion();
  
  /**
   * Gets the plugin's description.
   * 
   * @return plugin descriptoin
   */
  public String getDescription();

  /**
   * Gets the plugins update server URL.
   * 
   * @return plugins update URL.
   */
  public String getUpdateUrl();
  
  /**
   * Creates the instance of the specified class from the plugin.
   * Can specify any parameters for the constructor. This method
   * doesn't take care of creating the instance itself again on every
   * single call.
   * 
   * @param className name of the class
   * @param params parameters to the constructor
   * 
   * @return instance of the class
   * 
   * @throws ClassNotFoundException
   */
  public Object createInstance(String className, 
                               HashMap<Class<?>, Object> params)
    throws ClassNotFoundException;
  
  /**
   * Gets the specified class from the shared classpath. This method
   * returns the class objects without initializing them.
   * 
   * @param className name of the class
   */
  public Class<?> getSharedClass(String className)
    throws ClassNotFoundException;
  
  /**
   * Gets the extension point of this plugin or other plugins via id.
   * 
   * @param id ID of the extension point
   * 
   * @return extension point
   */
  public ExtensionPoint getExtensionPoint(String id);
  
  /**
   * Gets the current state of the plugin from the Context.
   * 
   * @return the states of the plugin.
   */
  public int getState();
  
  /**
   * Gets the ClassLoader associated with the plugin.
   */
  public ClassLoader getClassLoader();

  /**
   * Gets the instance of the specified class from the plugin.
   * If it already exists, then returns that instance. Otherwise,
   * creates a new instance and returns it. Currently it supports
   * only the classes, which provide the default constructors.
   */
  public Object getInstance(String className)
    throws ClassNotFoundException;
}

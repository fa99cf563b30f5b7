package ch.ethz.dcg.plugin;

import java.util.HashMap;

/**
 * This interface provides the methods to read and write the extensions,
 * and their configuration properties.
 */
public interface Extension
{
  /**
   * Gets the instance of the specified class from the plugin.
   * If it already exists, then returns that instance. Otherwise,
   * creates a new instance and returns it. Currently it supports
   * only the classes, which provide the default constructors.
   * 
   * @param className name of the class
   * 
   * @return instance of the class
   * 
   * @throws ClassNotFoundException
   */
  public Object getInstance(String className) throws ClassNotFoundException;
  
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
  public Object createInstance(String className, HashMap<Class<?>, Object> params) throws ClassNotFoundException;
  
  /**
   * Get the configuration object of this extension.
   * 
   * @return configuration object
   */
  public Configuration getConfig();

  /**
   * Get the ID of the extended plugin.
   * 
   * @return ID of the extended plugin
   */
  public String getExtendedPluginId();

  /**
   * Get the ID of the extension point.
   * 
   * @return ID of the extension point
   */
  public String getExtensionPointId();

  /**
   * Get the ID of this plugin.
   * 
   * @return ID of this plugin
   */
  public String getPluginId();

  /**
   * Gets the property value.
   * 
   * @param id property name
   * 
   * @return the property value.
   */
  public Object get(String id);

  /**
   * Gets the property value. If the specified property is not available
   * then the default value will be returned.
   * 
   * @param id property name
   * 
   * @param defaultValue default property value
   * 
   * @return the property value
   */
  public Object get(String id, String defaultValue);
}

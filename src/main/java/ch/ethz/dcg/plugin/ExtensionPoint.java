package ch.ethz.dcg.plugin;

import java.util.Collection;

/**
 * This interface provides the methods, which provides
 * the extension point functionality.
 */
public interface ExtensionPoint
{
  /**
   * Returns id of this extension point.
   * 
   * @return extension point id
   */
  public String getId();
  
  /**
   * Adds the listener for this extension point. The listener will
   * be invoked for any changes that are happening to the extensions
   * under this extension point.
   * 
   * @param listener object of ExtensionListener interface implementation.
   */
  public void addListener(ExtensionListener listener);
  
  /**
   * Removes the listener from this extension point.
   * 
   * @param listener object of ExtensionListener interface implementation.
   */
  public void removeListener(ExtensionListener listener);

  /**
   * Adds a new extension. If an extension with same key already exists
   * then, it will be silently ignored.
   */
  public void addExtension(Extension extension);

  /**
   * Retrieves an existing extension for the specified key.
   * @param key
   * @return an existing extension for the specified <b>key</b> parameter
   */
  public Extension findExtension(String key);

  /**
   * Removes an existing extension. If the extension doesn't exist,
   * then it will be silently ignored. 
   */
  public void removeExtension(Extension extension);

  /**
   * Gets all extensions of this extension point.
   * 
   * @return extensions
   */
  public Collection<Extension> getExtensions();
  
  /**
   * Gets the all instances for the specified class from the plugin.
   * 
   * @param className name of the class
   * 
   * @return the instances
   */
  public Collection getInstances(String className);
}

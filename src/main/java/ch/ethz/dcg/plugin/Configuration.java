package ch.ethz.dcg.plugin;

import java.util.Collection;

/**
 * This interface defines the methods to store and retrieve
 * configuration options to and from a configuration file.
 * <pre>
 *  This method only accepts Primitive types as parameters and
 *  doesn't support complex object or collection persistency.
 *  Use a database to store complex objects.
 * </pre>
 */
public interface Configuration
{
  /**
   * Return the file name of the configuration file.
   * 
   * @return name of the configuration file
   */
  public String getName();

  /**
   * Return the configuration option value.
   * 
   * @param key option name
   * 
   * @return the value of the configuration option
   */
  public String get(String key);

  /**
   * Return the all configuration option names
   * that matches the specified pattern.
   * 
   * @param key key pattern
   * 
   * @return the collection of all matching names
   */
  public Collection<?> find(String key);
  
  /**
   * Return the configuration option value. If the option doesn't exist, then
   * the default value will be returned.
   * 
   * @param key option name
   * @param value default value
   * 
   * @return the value of the configuration option
   */
  public String get(String key, String value);
  
  /**
   * Saves all the configuration changes and additions to its file
   * by keeping the existing comments and file structure.
   */
  public void save();
  
  /**
   * Sets the value of the option into configuration file.
   * 
   * @param key option key
   * @param value new option value
   */ 
  public void set(String key, String value);
  
  /**
   * Sets the default value if the option doesn't exist.
   * 
   * @param key option key
   * @param value default option value
   */
  public void setDefault(String key, String value);
  
  /**
   * Delete the option.
   * 
   * @param key option key
   */
  public void remove(String key);
  
  /**
   * Set the comment-text for the configuration file.
   * 
   * @param text comment text
   */
  public void setComment(String text);
  
  /**
   * Check if the option exists in the configuration file.
   * 
   * @param key option key
   * 
   * @return the existence status of the option
   */
  public boolean contains(String key);
  
  /**
   * Clear the configuration file.
   */
  public void clear();
}

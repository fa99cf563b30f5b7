package ch.ethz.dcg.plugin;

import java.io.Serializable;

/**
 * This interface provides a common representation of a plugin, which you
 * can use to read the plugin information either from the plugin definition or
 * plugin descriptor.
 * 
 */
public interface PluginInfo extends Serializable
{
  /**
   * Returns the key of the plugin.
   * 
   * @return plugin key
   */
  public String getKey();
  
  /**
   * Returns the version of the plugin.
   * 
   * @return version of the plugin.
   */
  public String getVersion();
  
  /**
   * Returns the name of the plugin. 
   * 
   * @return plugin name
   */
  public String getName();
  
  /**
   * Returns the description of the plugin.
   * 
   * @return description
   */
  public String getDescription();
  
  /**
   * Returns the url of the plugin.
   * 
   * @return plugin's url
   */
  public String getUrl();
  
  /**
   * Set that this is a trusted plugin.
   */
  public void setTrusted();
  
  /**
   * Is it a trusted plugin.
   * 
   * @return <tt>true</tt> if it's trusted, otherwise <tt>false</tt>
   */
  public boolean isTrusted();
}

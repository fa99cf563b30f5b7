/*
 * Keeps values in an in-memory Properties table, plus a separate table of defaults that refills a
 * key when it is removed and refills the whole table when it is cleared. hasUpdate marks unsaved
 * changes, and save here only resets it. Access to the tables is synchronized on this object.
 */
package ch.ethz.dcg.plugin.config;

import ch.ethz.dcg.plugin.Configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Simple Configuration that is stored in memory.
 */
public class MemoryConfiguration implements Configuration {

  protected Properties properties;
  protected Hashtable<String, String> defaults;
  protected String comment;
  protected boolean hasUpdate;

  /**
   * Constructs a config object.
   * 
   */
  public MemoryConfiguration() {
    this.properties = new Properties();
    this.defaults = new Hashtable<String, String>();
  }

  public void save() {
    hasUpdate = false;
  }

  public String get(String key) {
    synchronized (this) {
      return get(key, null);
    }
  }

  public String get(String key, String defaultValue) {
    synchronized (this) {
      String value = properties.getProperty(key);
      return (value == null) ? defaultValue : value;
    }
  }

  public void set(String key, String value) {
    synchronized (this) {
      properties.put(key, value);
      hasUpdate = true;
    }
  }

  public void remove(String key) {
    synchronized (this) {
      properties.remove(key);
      // Removing a key that has a default puts the default back, so contains stays true for that
      // key.
      if (defaults.containsKey(key)) {
        properties.put(key, defaults.get(key));
      }
      hasUpdate = true;
    }
  }

  public void setDefault(String key, String defaultValue) {
    synchronized (this) {
      defaults.put(key, defaultValue);
      // A default never replaces a value that is already present, and setting one leaves hasUpdate
      // unchanged.
      if (!properties.containsKey(key)) {
        properties.setProperty(key, defaultValue);
      }
    }
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public boolean contains(String key) {
    synchronized (this) {
      return properties.containsKey(key);
    }
  }

  public void clear() {
    synchronized (this) {
      properties.clear();
      properties.putAll(defaults);
      hasUpdate = true;
    }
  }

  public Collection<String> find(String query) {
    String value = get(query);

    // create the list
    ArrayList<String> results = new ArrayList<String>(1);
    // An empty value counts as not found, so the list holds zero or one entry.
    if ((value != null) && (value.length() > 0)) {
      results.add(value);
    }

    return results;
  }

  /*
   * @see ch.ethz.dcg.plugin.Configuration#getName()
   */
  public String getName() {
      return "";
  }
}

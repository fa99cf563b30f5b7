/*
 * Stages sets and removals on top of a wrapped configuration and hands them to it only on commit,
 * or drops them on abort. Reads show the staged view: a staged removal hides the key, a staged
 * value shadows the wrapped one, and any other key falls through to the wrapped configuration.
 * getOriginal and find skip the staging and read the wrapped configuration directly.
 */
package ch.ethz.dcg.plugin.config;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.ContainerException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Configuration wrapper that collects changes until they are committed to the
 * wrapped configuration or aborted.
 */
public class CommitableConfiguration implements Configuration {

  private HashMap<String, String> properties;
  private Configuration config;
  /**
   * A key is never both staged and removed, because set and remove each take it out of the other
   * collection.
   */
  private HashSet<String> removedKeys;

  public CommitableConfiguration(Configuration config) {
    this.config = config;
    this.properties = new HashMap<String, String>();
    this.removedKeys = new HashSet<String>();
  }

  /**
   * Staged values are written before staged removals, and the wrapped configuration is then saved;
   * the staging is cleared only after save returns, so if set, remove or save throws, the changes
   * stay staged for another commit or an abort.
   */
  public synchronized void commit() throws ContainerException {
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      config.set(entry.getKey(), entry.getValue());
    }

    for (String key : removedKeys) {
      config.remove(key);
    }

    config.save();
    properties.clear();
    removedKeys.clear();
  }

  public synchronized void abort() {
    properties.clear();
    removedKeys.clear();
  }

  public synchronized String get(String key) {
    if (removedKeys.contains(key)) {
      return null;
    }

    String value = properties.get(key);
    // A key staged with a null value cannot be told from an unstaged key here, so it falls through
    // to the wrapped value.
    return value == null ? config.get(key) : value;
  }

  public synchronized String get(String key, String defaultValue) {
    if (removedKeys.contains(key)) {
      return defaultValue;
    }

    String value = properties.get(key);
    return value == null ? config.get(key, defaultValue) : value;
  }

  public String getOriginal(String key) {
    return config.get(key);
  }

  public String getOriginal(String key, String defaultValue) {
    return config.get(key, defaultValue);
  }

  public synchronized void set(String key, String value) {
    removedKeys.remove(key);
    properties.put(key, value);
  }

  public synchronized void remove(String key) {
    properties.remove(key);
    removedKeys.add(key);
  }

  public void setDefault(String key, String defaultValue) {
    throw new RuntimeException("Not implemented");
  }

  public void save() {
    throw new RuntimeException("Not implemented");
  }

  public void setComment(String string) {
    throw new RuntimeException("Not implemented");
  }

  public synchronized boolean contains(String key) {
    return !removedKeys.contains(key) && (config.contains(key) || properties.containsKey(key));
  }
  
  public void clear() {
    throw new RuntimeException("Not implemented");
  }

  public Collection<?> find(String query) {
    return config.find(query);
  }

  /*
   * @see ch.ethz.dcg.plugin.Configuration#getName()
   */
  public String getName() {
    return config.getName();
  }
}

/*
 * Defines a string-keyed store where objects are added and fetched by key.
 */
package ch.ethz.dcg.spamato.filter.domainator.util;

public interface Cache {
  void add(String key, Object obj);
  Object get(String key);
}

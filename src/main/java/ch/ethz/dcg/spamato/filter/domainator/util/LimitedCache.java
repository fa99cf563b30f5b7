/*
 * Keeps a bounded number of entries and evicts the earliest-added key once full. A HashMap answers
 * lookups, and a parallel key array records the order of adds. Both methods are synchronized, so
 * the map and the array change together.
 */
package ch.ethz.dcg.spamato.filter.domainator.util;

import java.util.HashMap;

public class LimitedCache implements Cache {

  private static final int DEFAULT_CAPACITY = 16;
  
  private HashMap<String,Object> data = null;
  private String[] keys;
  private int capacity;
  private int currentItemIdx;
  
  public LimitedCache() {
    this(DEFAULT_CAPACITY);
  }
  
  public LimitedCache(int size) {
    init(size);
  }
  
  private void init(int capacity) {
    this.capacity = capacity;
    this.data = new HashMap<String, Object>(this.capacity);
    this.keys = new String[this.capacity];
    this.currentItemIdx = 0;
  }
  
  // keys works as a ring buffer: the slot being overwritten holds the oldest entry, which is evicted
  public synchronized void add(String key, Object obj) {
    String curKey = this.keys[this.currentItemIdx];
    if (curKey != null) {
      this.data.remove(curKey);
    }
    this.data.put(key, obj);
    this.keys[this.currentItemIdx] = key;
    // The index wraps to 0 at capacity. With the default 16, the 17th add reuses slot 0 and
    // removes the first key added.
    this.currentItemIdx++;
    if (this.currentItemIdx == capacity) {
      this.currentItemIdx = 0;
    }
  }
  
  public synchronized Object get(String key) {
    return this.data.get(key);
  }
  
}

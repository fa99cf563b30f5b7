package ch.ethz.dcg.plugin.config;

import ch.ethz.dcg.plugin.Configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps key/value pairs in memory only; save() just clears the update flag. Defaults are kept
 * apart so remove() and clear() can restore them.
 */
public class MemoryConfiguration implements Configuration {

	protected
	Properties properties;
	protected Hashtable<String, String> defaults;
	protected String comment;
	protected boolean hasUpdate;
	protected ReentrantReadWriteLock lock;

	public MemoryConfiguration()  {
		lock = new ReentrantReadWriteLock();
		properties = new Properties();
		defaults = new Hashtable<String, String>();
	}
	
	public void save() {
		hasUpdate = false;
	}

	public String get(String key) {
		lock.readLock().lock();
		try {
			// The read lock is reentrant, so taking it here and again in get(key, default) does
			// not block.
			return get(key, null);
		}finally {
			lock.readLock().unlock();
		}
	}

	public String get(String key, String defaultValue) {
		lock.readLock().lock();
		try {
			String value = properties.getProperty(key);
			return value == null ? defaultValue : value; 
		}finally {
			lock.readLock().unlock();
		}
	}
	public void set(String key, String value) {
		lock.writeLock().lock();
		try {
			properties.put(key, value);
			hasUpdate = true;
		}finally {
			lock.writeLock().unlock();
		}
	}

	public void remove(String key) {
		lock.writeLock().lock();
		try {
			properties.remove(key);
			// Removing a key that has a default puts the default back, so contains() stays true
			// for it afterwards.
			if (defaults.containsKey(key))
				properties.put(key, defaults.get(key));
			hasUpdate = true;
		}finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * An existing value is kept; the default only fills a missing key. hasUpdate is left
	 * unchanged, so registering defaults alone does not cause a save.
	 */
	public void setDefault (String key, String defaultValue) {		
		lock.writeLock().lock();
		try {
			defaults.put(key, defaultValue);
			if (!properties.containsKey(key))
				properties.setProperty(key, defaultValue);
		}finally {
			lock.writeLock().unlock();
		}
	}
	
	public void setComment(String comment) {
		this.comment = comment;		
	}

	@Override
	public boolean contains(String key) {
		lock.readLock().lock();
		try {
			return properties.containsKey(key);
		}finally {
			lock.readLock().unlock();
		}	
	}

	@Override
	public void clear() {
		lock.writeLock().lock();
		try {
			properties.clear();
			// After clearing, every default is present again, so clear() never leaves a defaulted
			// key missing.
			properties.putAll(defaults);
			hasUpdate = true;
		}finally {
			lock.writeLock().unlock();
		}			
	}
	
	@Override
	public Collection<String> find(String query) {		
		// The query is treated as a plain key, so the result has at most one element and is empty
		// for a missing or empty value.
		String value = get(query);
		ArrayList<String> results = new ArrayList<String>(1);
		if(value != null && value.length() > 0)
			results.add(value);
		return results;
	}
	
	@Override
	public String getName() {
		return "";
	}

}

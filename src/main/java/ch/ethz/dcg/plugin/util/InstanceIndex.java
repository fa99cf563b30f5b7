/*
 * Tracks extensions by their "@id" config value as an extension listener, and creates at most one
 * instance per id on first request, caching it until that extension is removed. onAdd and onRemove
 * keep the extension table current. getInstance builds an instance through the extension's
 * createInstance with "@class" and a map from Configuration to the extension's config. getAll does
 * this for every registered id.
 */
package ch.ethz.dcg.plugin.util;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.Extension;
import ch.ethz.dcg.plugin.ExtensionListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;

public final class InstanceIndex implements ExtensionListener {

		private Hashtable<String, Extension> extensions = new Hashtable<String, Extension>();
		private Hashtable<String, Object> instances = new Hashtable<String, Object>();
		
		
		/**
		 * Any failure is printed and yields null, including an id with no registered extension.
		 * Nothing is cached on failure, so the next call tries again.
		 */
		public synchronized Object getInstance(String id) {
			try {
				Object instance = instances.get(id);
				if (instance == null) {
					Extension extension = extensions.get(id);
					HashMap<Class<?>, Object> params = new HashMap<Class<?>, Object>();
					params.put(Configuration.class, extension.getConfig());
					instance = extension.createInstance("@class", params);
					instances.put(id, instance);
				}
				
				return instance;
			}catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		/**
		 * Instances that fail to build are skipped, so the result can be shorter than the number
		 * of registered ids.
		 */
		public Collection<Object> getAll(){
			ArrayList<Object> instances=new ArrayList<Object>();
			for(String key : extensions.keySet()){
				Object instance= getInstance(key);
				if(instance!=null)
					instances.add(instance);
			}
			return instances;
		}
		
		
		public Extension get(String key) {
			return extensions.get(key);
		}
		
		public void onAdd(Extension extension) {
			String key = extension.getConfig().get("@id");
			if (key != null) {
				extensions.put(key, extension);
			}
			
		}
		
		/**
		 * Also drops the cached instance, so adding the same id again builds a fresh one.
		 */
		public void onRemove(Extension extension) {
			String key = extension.getConfig().get("@id");
			if (key != null) {
				extensions.remove(key);
				instances.remove(key);
			}
			
		}

}

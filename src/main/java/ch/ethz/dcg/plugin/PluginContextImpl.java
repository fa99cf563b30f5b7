/*
 * Gives one plugin its directory, named configurations, class loading, object creation, parameter
 * lookup and extension points. The constructor sets only the key and directory; init must then
 * supply the descriptor, parameter sources, class loader and extension points before the
 * descriptor getters, lookup, class and instance methods or extension point lookup can work.
 * Configurations are cached per file name and shared instances per class name, both behind
 * synchronized methods. The plugin object set through setPlugin is returned by getInstance
 * whenever its class name is requested.
 */
package ch.ethz.dcg.plugin;

import ch.ethz.dcg.plugin.classloader.FileClassLoader;
import ch.ethz.dcg.plugin.config.PropertiesConfiguration;
import ch.ethz.dcg.plugin.config.XmlConfiguration;
import ch.ethz.dcg.plugin.util.PluginUtils;
import ch.ethz.dcg.plugin.util.SimpleContainer;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Hashtable;

public class PluginContextImpl implements PluginContext {
	
	private final File pluginDirectory;
	
	private final String key;

	private PluginDescriptor descriptor;

	private Hashtable<String, Configuration> configurations;

	private Hashtable<String, Object> instances;

	private SimpleContainer paramContainer;
	private HashMap<Class<?>, Object> paramMap;

	private FileClassLoader classLoader;

	private Hashtable<String, ExtensionPoint> extensionPoints;

	/**
	 * Stored and returned as given; its values are chosen by callers.
	 */
	private int state;

	private Object plugin;

	public PluginContextImpl(String key, File pluginDirectory) {
		this.configurations = new Hashtable<String, Configuration>();
		this.instances = new Hashtable<String, Object>();
		
		this.key = key;
		
		this.pluginDirectory = pluginDirectory;
	}

	protected Object getPlugin() {
		return this.plugin;
	}

	protected void setPlugin(Object plugin) {
		this.plugin = plugin;
	}
	
	protected void init(
			PluginDescriptor descriptor,
			SimpleContainer paramContainer, HashMap<Class<?>, Object> paramMap,
			FileClassLoader classLoader,
			Hashtable<String, ExtensionPoint> extensionPoints) {
		this.descriptor = descriptor;
		
		this.classLoader = classLoader;
		
		this.paramContainer = paramContainer;
		this.paramMap = paramMap;
		
		this.extensionPoints = extensionPoints; 
	}
	
	public File getFile(String name) {
		return new File(this.pluginDirectory.getAbsolutePath()
				+ File.separator + name);
	}

	public byte[] getResource(String name) {
		return this.classLoader.getResourceData(name);
	}

	public synchronized Configuration getConfiguration(String name) {
		Configuration config = configurations.get(name);

		if (config == null) {
			// A name with either slash is rejected, so a config file can only sit directly in the
			// plugin directory.
			if (name.indexOf("/") > -1 || name.indexOf("\\") > -1) {
				throw new SecurityException("Invalid config name '" + name + "'.");
			}
			
			File file = new File(this.pluginDirectory.getAbsolutePath() + File.separator + name);
			
			// Names ending in ".xml" get an XmlConfiguration and a missing file raises a
			// ContainerException; any other name gets a PropertiesConfiguration.
			if (name.endsWith(".xml")) {
				try {
					config = new XmlConfiguration(file, key);
				}
				catch (FileNotFoundException e) {
					throw new ContainerException("Config file '" + name
							+ "' not found.", key, e);
				}
			}
			else {
				config = new PropertiesConfiguration(file);
			}

			this.configurations.put(name, config);
		}

		return config;
	}

	public Configuration getDefaultConfiguration() {
		// Uses the last key segment plus ".config": "net.foo" gives "foo.config"; a key without a
		// separator gives lastIndexOf -1 and so the whole key.
		return getConfiguration(getKey().substring(
				1 + getKey().lastIndexOf(PluginContainerImpl.SEPARATOR))
				+ PluginContainerImpl.PLUGIN_CONFIG_FILE_NAME_SUFFIX);
	}

	public String getKey() {
		return this.key;
	}

	public Object lookup(Class<?> clazz) {
		// The explicit map wins, even when it maps the class to null; only otherwise is the
		// container searched.
		if (this.paramMap.containsKey(clazz)) {
			return this.paramMap.get(clazz);
		}
		else {
			return this.paramContainer.findFirst(clazz);
		}
	}

	public String getName() {
		return this.descriptor.getName();
	}

	public String getVersion() {
		return this.descriptor.getVersion();
	}

	public String getDescription() {
		return this.descriptor.getDescription();
	}

	public String getUpdateUrl() {
		return this.descriptor.getUpdateUrl();
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	public synchronized Object getInstance(String className)
			throws ClassNotFoundException {
		// A request for the plugin object's own class returns that object rather than a second
		// instance.
		if (this.plugin != null && this.plugin.getClass().getName().equals(className)) {
			return this.plugin;
		}
		
		Object instance = instances.get(className);

		if (instance == null) {
			// One instance is built per class name and reused, with constructor arguments drawn
			// from both parameter sources.
			instance = PluginUtils.create(getSharedClass(className),
					paramContainer, this.paramMap);

			instances.put(className, instance);
		}

		return instance;
	}

	public Object createInstance(String className,
			HashMap<Class<?>, Object> params) throws ClassNotFoundException {
		
		// Unlike getInstance, every call builds a new, uncached object; the caller's map is
		// changed to include this context.
		params.put(PluginContext.class, this);
		
		return PluginUtils.create(getSharedClass(className), this.paramContainer,
				params);
	}

	public Class<?> getSharedClass(String name) throws ClassNotFoundException {
		return this.classLoader.loadClass(name);
	}

	public ExtensionPoint getExtensionPoint(String id) {
		return this.extensionPoints.get(id);
	}
	
	public int getState() {
		return state;
	}

	public ClassLoader getClassLoader() {
		return this.classLoader;
	}
}

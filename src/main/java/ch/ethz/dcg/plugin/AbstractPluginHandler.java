/*
 * Manages one plugin's lifecycle through three states: registered (-1), loaded (0) and initialized
 * (1). load reads the descriptor from the bin directory and records the plugin and its
 * requirements in the shared dependency graph. init first initializes each required plugin, then
 * builds this plugin's class loaders on top of theirs, creates the plugin instance and adds its
 * extensions to other plugins' extension points. unload undoes this in reverse: dependents are
 * unloaded first, then extensions are removed, the instance and loaders are dropped and the plugin
 * leaves the graph. Subclasses supply the dependency graph, the handler lookup, the container and
 * extra constructor parameters.
 */
package ch.ethz.dcg.plugin;

import ch.ethz.dcg.plugin.classloader.FileClassLoader;
import ch.ethz.dcg.plugin.classloader.MultiClassLoader;
import ch.ethz.dcg.plugin.classloader.SharedClassLoader;
import ch.ethz.dcg.plugin.util.Dependencies;
import ch.ethz.dcg.plugin.util.DependencyException;
import ch.ethz.dcg.plugin.util.PluginUtils;
import ch.ethz.dcg.plugin.util.SimpleContainer;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * @see PluginHandler
 */
public abstract class AbstractPluginHandler implements PluginHandler {
	/**
	 * The numeric order REGISTERED < LOADED < INITIALIZED lets load, init and unload use >= tests,
	 * so a later state also counts as every earlier one.
	 */
	public static final int STATE_LOADED = 0;
	public static final int STATE_INITIALIZED = 1;
	public static final int STATE_REGISTERED = -1;

	private File binDir;
	private File pluginZip;
	private String key;
	private SharedClassLoader sharedClassLoader;
	private XmlPluginDescriptor descriptor;
	private PluginContextImpl pluginContext;
	private Object pluginInstance;
	private PluginCodeSourceImpl codeSource;
	private Class<?> pluginClass;
	/**
	 * Only setState changes this value; it also copies each change into the plugin context once
	 * that context exists.
	 */
	private int state = STATE_REGISTERED;
	private FileClassLoader fileClassLoader;

	/**
	 * @param key the name of the plugin
	 * @param binDir the directory via which we are able to load classes
	 */
	public AbstractPluginHandler(final String key, final File binDir) {
		this.key = key;
		this.binDir = binDir;
		// The update archive sits in binDir's parent directory, e.g. a binDir of "plugins/foo/bin"
		// gives "plugins/foo/" plus the definition file name; hasUpdate only checks whether that
		// file exists.
		this.pluginZip = new File(this.binDir.getParent()
				+ File.separator + PluginContainer.NEW_PLUGIN_DEFINITION_FILE_NAME);
		// Created once per handler and kept across load/unload cycles; each load replaces its
		// permissions with the descriptor's.
		this.codeSource = getCodeSource();
	}

	/**
	 * Turns the checked URL error into an unchecked ContainerException, so the constructor does
	 * not have to declare it.
	 */
	protected PluginCodeSourceImpl getCodeSource() {
		try {
			return new PluginCodeSourceImpl(this.binDir);
		} catch (MalformedURLException e) {
			throw new ContainerException(
					"Unable to setup the code source.", null, e);
		}
	}

	int getState() {
		return this.state;
	}

	/**
	 * Loads the plugin metadata, initializes {@link #descriptor}
	 */
	public void load() {
		// Loaded or initialized handlers return at once; only a registered one reads its
		// descriptor.
		if (this.state >= STATE_LOADED)
			return;

		// reset everything if we had a failure
		try {
			this.pluginContext = new PluginContextImpl(this.key, this.binDir.getParentFile());
			this.descriptor = new XmlPluginDescriptor(this.key, this.pluginContext);
			this.descriptor.init(this.binDir);

			if (this.codeSource != null)
				this.codeSource.setPermissions(this.descriptor.getRequiredPermissions());

			try {
				// The plugin is added before its edges; a requirement on its own key is skipped
				// below so it does not count as a dependency on itself.
				getDependencies().addPlugin(this.key);
				for (Map.Entry<String, Boolean> entry :
						this.descriptor.getRequiredPlugins().entrySet()) {
					String requiredPluginKey  = entry.getKey();
					if (this.key.equals(requiredPluginKey))
						continue;

					boolean optional = entry.getValue();
					getDependencies().addDependency(this.key, requiredPluginKey, optional);
				}
			} catch(DependencyException e) {
				throw new ContainerException("Cyclic dependencies.", this.key);
			}

			// Reached only if the descriptor was read and every dependency edge was accepted.
			setState(STATE_LOADED);
		} catch (RuntimeException re) {
			// Any failure takes the plugin back out of the dependency graph and leaves the state
			// at registered, so load can be retried.
			getDependencies().removePlugin(this.key);
			throw re;
		}
	}

	/**
	 * @see PluginHandler#init()
	 */
	public Object init() {
		// A repeated init returns the existing instance; a handler that is still registered is
		// rejected just below.
		if (this.state >= STATE_INITIALIZED)
			return this.pluginInstance;

		if (this.state != STATE_LOADED)
			throw new ContainerException("Illegal state: " + this.state, this.key);

		try {
			/*
			 * Make sure the required plugins are availiable.
			 */
			SimpleContainer paramContainer = new SimpleContainer();
			// Requirements are read from the dependency graph filled by load, not from the
			// descriptor.
			Collection<String> requiredPlugins = getDependencies().getRequiredPlugins(this.key);
			Vector<SharedClassLoader> classLoaders = new Vector<SharedClassLoader>();
			for (String requiredPluginKey : requiredPlugins) {
				boolean optional = getDependencies().isOptional(this.key, requiredPluginKey);
				PluginHandler handler = getHandler(requiredPluginKey);
				if ((handler == null) && !optional) {
					throw new ContainerException("Required plugin '"
							+ requiredPluginKey + "' not found.", this.key);
				}

				try {
					// Required plugins are initialized recursively before this one; their shared
					// loaders form the dependency loader chain and their instances become
					// candidate constructor arguments.
					Object plugin = (handler == null) ? null : handler.init();
					classLoaders.add((SharedClassLoader) handler.getSharedClassLoader());
					if (plugin != null)
						paramContainer.register(plugin);
				} catch (Throwable e) {
					// propagate the error if the required plugin is not optional
					if (!optional) {
						// Failures of optional requirements are swallowed, so init goes on without
						// them.
						throw new ContainerException("Unable to get the plugin '"
								+ requiredPluginKey + "'", this.key);
					}
				}
			}

			/*
			 * Validate that the extension points exist before we initialize the extensions
			 */
			for (Extension extension : this.descriptor.getExtensions()) {
				// This first pass only checks. Extended plugins that are not found are ignored,
				// and a missing extension point is fatal unless the extension's @optional
				// attribute is something other than "false", which is its default.
				PluginHandler extendedPluginHandler = getHandler(extension.getExtendedPluginId());
				if (extendedPluginHandler != null) {
					ExtensionPoint extensionPoint = extendedPluginHandler
							.getDescriptor().getExtensionPoint(extension
									.getExtensionPointId());
					if ((extensionPoint == null) && "false".equals(extension.get("@optional", "false"))) {
						throw new ContainerException("extension point '"
								+ extension.getExtensionPointId() + "' not found in plugin '" + extension.getExtendedPluginId() + "'.", key);
					}
				}
			}

			// The file loader's parent combines the handler's parent loader with the required
			// plugins' shared loaders; the shared loader is then built over the file loader using
			// the descriptor's shared classes and packages.
			MultiClassLoader dependencyClassLoader = new MultiClassLoader(getParentClassLoader());
			dependencyClassLoader.setClassLoaders(classLoaders.toArray(new SharedClassLoader[0]));
			this.fileClassLoader = new FileClassLoader(dependencyClassLoader, this.binDir, this.codeSource);
			this.sharedClassLoader = new SharedClassLoader(this.key, this.fileClassLoader
					, descriptor.getSharedClasses(), descriptor.getSharedPackages());

			/*
			 * Store the plugin class
			 */
			String pluginClassName = this.descriptor.getClassName();
			// If the class name is missing or empty, no instance is created, so init returns null.
			if ((pluginClassName != null) && (pluginClassName.length() > 0)) {
				try {
					this.pluginClass = this.fileClassLoader.loadClass(pluginClassName);
				} catch (Throwable t) {
					throw new ContainerException("Plugin class '" + pluginClassName
							+ "' not found.", this.key, t);
				}
			}

			// The container's map is copied, so the entries added below do not change it.
			HashMap<Class<?>, Object> paramMap = new HashMap<Class<?>, Object>(getPossibleConstructorParameters());
			paramMap.put(File.class, getDirectory());
			paramMap.put(ClassLoader.class, this.fileClassLoader);
			this.pluginContext.init(this.descriptor, paramContainer, paramMap, this.fileClassLoader, this.descriptor.getExtensionPoints());

			// post init
			paramMap.put(PluginContext.class, this.pluginContext);
			paramMap.put(Configuration.class, this.pluginContext.getDefaultConfiguration());
			if (this.pluginClass != null) {
				// The instance is also registered in paramContainer next to the instances of the
				// required plugins.
				this.pluginInstance = createPluginInstance(this.pluginClass, paramContainer, paramMap);
				paramContainer.register(this.pluginInstance);
				this.pluginContext.setPlugin(this.pluginInstance);
			}

			/*
			 * Register the extensions
			 */
			for (Extension extension : this.descriptor.getExtensions()) {
				PluginHandler extendedPluginHandler = getHandler(extension.getExtendedPluginId());
				if (extendedPluginHandler != null) {
					ExtensionPoint extensionPoint = extendedPluginHandler.getDescriptor().getExtensionPoint(extension.getExtensionPointId());
					if (extensionPoint != null) {
						extensionPoint.addExtension(extension);
					}
				}
			}

			setState(STATE_INITIALIZED);
		} catch (Throwable re) {
			// The state stays at loaded, and the file loader is disposed, so a later init builds
			// fresh loaders.
			re.printStackTrace();
			if (this.fileClassLoader != null) {
				this.fileClassLoader.dispose();
				this.fileClassLoader = null;
			}
			throw new ContainerException("Unable to init", this.key, re);
		}

		return this.pluginInstance;
	}

	/**
	 * @see PluginHandler#unload()
	 */
	public void unload() {
		if (this.state == STATE_REGISTERED)
			return;

		/*
		 * Unload all the dependent plugins
		 */
		if (this.state >= STATE_LOADED) {
			// A copy is iterated because each dependent's unload calls removePlugin on the same
			// graph.
			ArrayList<String> dependentPlugins = new ArrayList<String>(getDependencies()
					.getDependentPlugins(this.key));
			// Dependents are unloaded first, so no loaded plugin keeps depending on this one.
			for (String key : dependentPlugins) {
				PluginHandler handler = getHandler(key);
				if (handler != null)
					handler.unload();
			}
		}

		/*
		 * Unregister all the extensions
		 */
		if (this.state >= STATE_INITIALIZED) {
			// Each guard skips extensions whose target plugin, descriptor or extension point is
			// gone.
			for (Extension extension : this.descriptor.getExtensions()) {
				PluginHandler extendedPluginHandler = getHandler(extension.getExtendedPluginId());
				if (extendedPluginHandler == null)
					continue;

				PluginDescriptor descriptor = extendedPluginHandler.getDescriptor();
				if (descriptor == null)
					continue;

				ExtensionPoint extensionPoint = descriptor.getExtensionPoint(extension.getExtensionPointId());
				if (extensionPoint == null)
					continue;

				extensionPoint.removeExtension(extension);
			}
		}

		// Errors from dispose are printed and swallowed, so the cleanup below still runs.
		if (this.pluginInstance instanceof Disposable) {
			try {
				((Disposable) this.pluginInstance).dispose();
			} catch (RuntimeException re) {
				re.printStackTrace();
			}
		}

		if (this.fileClassLoader != null) {
			this.fileClassLoader.dispose();
			this.fileClassLoader = null;
		}
		// Only key, binDir, pluginZip and codeSource survive, so a later load starts fresh.
		getDependencies().removePlugin(this.key);
		this.pluginClass = null;
		this.sharedClassLoader = null;
		this.pluginInstance = null;
		this.pluginContext = null;
		this.descriptor = null;

		setState(STATE_REGISTERED);
	}

	/**
	 * Creates an instance of <code>plugin</code>.
	 *
	 * @param plugin the plugin class
	 * @return An instance of <code>plugin</code>
	 */
	protected Object createPluginInstance(final Class<?> plugin
			, SimpleContainer paramContainer, HashMap<Class<?>, Object> paramMap) {
		return PluginUtils.create(plugin, paramContainer, paramMap);
	}

	/**
	 * PluginHandler#getContext(). Instantiated in {@link #load()}.
	 */
	public PluginContext getPluginContext() {
		return this.pluginContext;
	}

	/**
	 * PluginHandler#getDescriptor(). Instantiated in {@link #load()}.
	 */
	public PluginDescriptor getDescriptor() {
		return this.descriptor;
	}

	/**
	 * See {@link PluginHandler#getPluginClass()}.
	 * Instantiated in {@link #init()}.
	 */
	public Class<?> getPluginClass() {
		return this.pluginClass;
	}

	/**
	 * PluginHandler#getClassLoader(). Instantiated in {@link #init()}.
	 */
	public ClassLoader getSharedClassLoader() {
		return this.sharedClassLoader;
	}

	/**
	 * Sets the state
	 *
	 * @param state the new value of {@link #state}.
	 */
	private void setState(final int state) {
		this.state = state;

		if (this.pluginContext != null)
			this.pluginContext.setState(state);
	}

	/**
	 * @see PluginHandler#getDirectory()
	 */
	public File getDirectory() {
		// This parent directory is also passed to plugin constructors as the File parameter in
		// init.
		return this.binDir.getParentFile();
	}

	/**
	 * @see PluginHandler#getFile()
	 */
	public File getFile() {
		return this.binDir;
	}

	/**
	 * @see PluginHandler#getKey()
	 */
	public String getKey() {
		return this.key;
	}

	/**
	 * @see PluginHandler#getInstance()
	 */
	public Object getInstance() {
		return this.pluginInstance;
	}

	/**
	 * @see PluginHandler#getName()
	 */
	public String getName() {
		// Falls back to the key while no descriptor is loaded.
		return (this.descriptor == null) ? this.key : this.descriptor.getName();
	}

	/**
	 * If the plugin should be updated
	 */
	public boolean hasUpdate() {
		return this.pluginZip.exists();
	}

	protected abstract Dependencies getDependencies();

	protected abstract PluginHandler getHandler(final String pluginKey);

	protected abstract PluginContainer getContainer();

	protected abstract HashMap<Class<?>, Object> getPossibleConstructorParameters();

	/**
	 * Root of the loader chain built in init; subclasses may override it.
	 */
	protected ClassLoader getParentClassLoader() {
		return getClass().getClassLoader();
	}
}

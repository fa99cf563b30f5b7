package ch.ethz.dcg.plugin;

import java.util.HashMap;

/**
 * @see Extension
 */
public final class ExtensionImpl implements Extension {
	private final Configuration config;
	private final String extendedPluginId;
	private final String pluginId;
	private final PluginContext context;

	/**
	 * @param config the configuration of the currently described extension
	 * @param pluginId see {@link #pluginId}
	 * @param extendedPluginId the value of the extended-plugin attribute or
	 * 		the pluginId if no extended-plugin attribute was given
	 * @param context the context of the current plugin
	 */
	protected ExtensionImpl(final Configuration config, final String pluginId
			, final String extendedPluginId, final PluginContext context) {
		this.config = config;
		this.pluginId = pluginId;
		// The caller passes pluginId here when the extended-plugin attribute is absent.
		this.extendedPluginId = extendedPluginId;
		this.context = context;
	}

	/**
	 * This method is a shortcut for:
	 * 	return this.context.getInstance(this.config.get(className));
	 *
	 * @param className the label of a child which value contains a class name
	 * @return an instance of the class defined by parameter <code>className</code>,
	 * 		or null if the child has no value
	 * @throws ClassNotFoundException
	 */
	public Object getInstance(final String className) throws ClassNotFoundException {
		// className is the label of a config child; the actual class name is that child's value.
		String clName = this.config.get(className);
		// A null value yields null without consulting the context.
		return (clName == null) ? null : this.context.getInstance(clName);
	}

	/**
	 * @see PluginContext#createInstance(String, HashMap)
	 * @param params a hash map containing parameters that can be given as parameters to constructors
	 */
	public Object createInstance(final String className, final HashMap<Class<?>, Object> params) throws ClassNotFoundException {
		return this.context.createInstance(this.config.get(className), params);
	}

	/**
	 * @see Extension#getConfig()
	 */
	public Configuration getConfig() {
		return this.config;
	}

	/**
	 * See {@link Extension#getExtendedPluginId()}
	 */
	public String getExtendedPluginId() {
		return this.extendedPluginId;
	}

	/**
	 * See {@link Extension#getExtensionPointId()}
	 */
	public String getExtensionPointId() {
		// The extension point id is read from this extension's "@point" config entry rather than
		// kept in a field.
		return this.config.get("@point");
	}

	/**
	 * @see #pluginId
	 */
	public String getPluginId() {
		return this.pluginId;
	}

	/**
	 * @see Configuration#get(String)
	 */
	public Object get(String name) {
		return this.config.get(name);
	}

	/**
	 * Derives from Configuration#get(String, String)
	 */
	public Object get(String name, String defaultValue) {
		return this.config.get(name, defaultValue);
	}
}

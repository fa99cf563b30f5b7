package ch.ethz.dcg.plugin;

import ch.ethz.dcg.plugin.util.Dependencies;

import java.io.File;
import java.util.HashMap;

/**
 * @see PluginHandler
 */
public class DefaultPluginHandler extends AbstractPluginHandler {
	/**
	 * Every lookup below delegates to this container.
	 */
	private PluginContainerImpl container;

	/**
	 * @param key the name of the plugin
	 * @param binDir the directory via which we are able to load classes
	 */
	public DefaultPluginHandler(final String key, final File binDir, final PluginContainerImpl container) {
		super(key, binDir);
		this.container = container;
	}

	@Override
	protected Dependencies getDependencies() {
		return this.container.getDependencies();
	}

	@Override
	protected PluginHandler getHandler(String pluginKey) {
		return this.container.getHandler(pluginKey);
	}

	@Override
	protected PluginContainer getContainer() {
		return this.container;
	}

	@Override
	protected HashMap<Class<?>, Object> getPossibleConstructorParameters() {
		// Returns the container's own map rather than a copy, so changes made through it alter the
		// container's map directly.
		return this.container.usableObjects;
	}
}

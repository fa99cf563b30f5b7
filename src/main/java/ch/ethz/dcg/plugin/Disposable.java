package ch.ethz.dcg.plugin;

/**
 * The plugins can hook the dispose method using this interface
 */
public interface Disposable {
	/**
	 * When PluginContainer#unload is called on a plugin,
	 * the dispose method is called on it
	 */
	public void dispose();
}

package ch.ethz.dcg.plugin;

/**
 * An exception thrown when an installation wasn't successful
 */
public class InstallException extends ContainerException {
	public InstallException(String msg, String key) {
		// key is the name of the plugin whose installation failed.
		super(msg, key);
	}
}

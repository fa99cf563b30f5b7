package ch.ethz.dcg.plugin;

/**
 * The plugin class of the test plugins; it is given the client id by the container.
 */
public class Greeting {
	/**
	 * The test expects "client-1", the id every factory in PluginContainerTest is started with.
	 */
	public final String clientId;

	public Greeting(String clientId) {
		this.clientId = clientId;
	}
}

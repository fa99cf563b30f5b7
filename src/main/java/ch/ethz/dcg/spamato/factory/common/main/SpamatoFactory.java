package ch.ethz.dcg.spamato.factory.common.main;

import ch.ethz.dcg.plugin.PluginContainer;
import ch.ethz.dcg.plugin.PluginContainerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This is a factory for clients to get a Spamato instance.
 *
 */
public class SpamatoFactory {
	private final String profileDirectory;
	private final String defaultPluginDir;
	private final String clientId;
	private final PluginContainerFactory containerFactory;
	private final SpamatoProxy spamatoProxy;
	private final PluginContainer containerProxy;
	/**
	 * The proxy holds the read lock on every call except setUserMailAddress. A write-lock holder
	 * therefore blocks all other proxy calls until it releases.
	 */
	private final ReadWriteLock updateLock = new ReentrantReadWriteLock();

	/**
	 * Creates a new SpamatoFactory with a given parameters set.
	 *
	 * @param profileDirectory
	 *            path to a profile directory for data persistence
	 * @param defaultPluginsDir
	 *            path to the default (and as well bootstrap) plugin directory
	 * @param clientId
	 *            unique and persistent identifier for the client using Spamato
	 */
	public SpamatoFactory(final String profileDirectory,
			final String defaultPluginsDir, final String clientId) {
		super();
		this.profileDirectory = profileDirectory;
		this.defaultPluginDir = defaultPluginsDir;
		this.clientId = clientId;
		// create the profile directory, if it does not exist
		new File(profileDirectory).mkdir();

		// allows Spamato plugins to access the config directory
		System.setProperty("spamato.confighome", profileDirectory);

		// redirect the error stream into a log file
		redirectErrorStream();

		// parameters to be available for Spamato plugins
		final HashMap<Class<?>, Object> usableParams = new HashMap<Class<?>, Object>();
		// Parameters are keyed by class, so only one String can be offered; the client id occupies
		// that slot.
		usableParams.put(String.class, clientId);
		usableParams.put(SpamatoFactory.class, this);

		// create a new Plugin Container Factory
		containerFactory = new PluginContainerFactory(profileDirectory,
				defaultPluginsDir, usableParams);

		containerProxy = containerFactory.getInstance();

		// The proxy is built once, and getInstance returns this same object every time.
		spamatoProxy = new SpamatoProxy(updateLock, containerProxy);
	}

	private void redirectErrorStream() {
		try {
			final PrintStream stdErr = new PrintStream(
					new FileOutputStream(new File(profileDirectory
							+ File.separator + "error_log.txt")));
			// FileOutputStream without append truncates the previous log on each start.
			System.setErr(stdErr);
		} catch (final Exception ex) {
			// if the log file can not be opened, the error stream is left as
			// it is
		}

	}

	/**
	 * Exposed so callers can take the write lock and keep proxy calls out while they do so.
	 */
	public ReadWriteLock getUpdateLock() {
		return updateLock;
	}

	/**
	 * Returns the current client id.
	 *
	 * @return the current client id
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * Returns a reference on a Spamato instance.
	 *
	 * @return a reference on a Spamato instance.
	 */
	public Spamato getInstance() {
		return spamatoProxy;
	}

	public PluginContainer getContainer() {
		return containerProxy;
	}

	/**
	 * Cleans up the Spamato instance and resets the error stream.
	 *
	 * @param exitJVM
	 *            if true a call of System.exit(0) is executed
	 */
	public void dispose(final boolean exitJVM) {
		// The container is disposed while stderr still points to the log, so its errors are
		// recorded. Only then is the stream closed and reset to stdout.
		containerProxy.dispose();
		System.err.close();
		System.setErr(System.out);
		if (exitJVM) {
			System.exit(0);
		}
	}

	/**
	 * main method to start a Spamato instance
	 *
	 * @param args
	 *            user.home - default.plugins - client.id
	 */
	public static void main(final String[] args) {

		// Any argument count other than three prints usage and starts nothing.
		if (args.length == 3) {
			final String userHome = args[0];
			final String defaultPluginsDir = args[1];
			final String clientId = args[2];

			new SpamatoFactory(userHome, defaultPluginsDir, clientId);
		} else {
			printUsage();
		}
	}

	/**
	 * prints the usage
	 */
	private static void printUsage() {
		System.out
				.println("Usage: SpamatoFactory <user.home> <default plugins> <client.id>");
		System.out
				.println("\t- where <user.home> = where user specific data is kept");
		System.out
				.println("\t- and <default plugins> = the path where to find the default plugins");
		System.out
				.println("\t- and <client.id> = an identification for the client using Spamato.");
	}

}

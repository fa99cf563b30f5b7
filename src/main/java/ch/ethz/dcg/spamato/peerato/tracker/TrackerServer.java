/*
 * Starts the tracker: it loads tracker.config into TrackerSettings, takes an optional port from
 * args[0] and sets up console logging. Building the server schedules a DataCleaner every five
 * minutes, and start then accepts connections, wrapping each channel in a PeerConnection.
 */
package ch.ethz.dcg.spamato.peerato.tracker;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.config.PropertiesConfiguration;
import ch.ethz.dcg.spamato.peerato.common.Connection;
import ch.ethz.dcg.spamato.peerato.common.ConnectionManager;

import java.io.File;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TrackerServer extends ConnectionManager {

	/**
	 * This is in milliseconds, the unit the timer schedule uses.
	 */
	private static final int ONE_MINUTE = 60000;
	private DataCleaner dataCleaner;
	
	public TrackerServer(TrackerSettings settings) throws IOException {
		super(settings);
		// This binds the strategy that is current now, so a later setInstance does not change what
		// this cleaner purges.
		dataCleaner = new DataCleaner(this, NeighborSelectionStrategy.getInstance());
		// The first cleanup runs after 300000 ms (five minutes) and then every 300000 ms.
		getTimer().schedule(dataCleaner, 5*ONE_MINUTE, 5*ONE_MINUTE);
	}
	
	public static TrackerServer getTrackerServerInstance() {
		// The cast throws ClassCastException if the shared manager instance is not a
		// TrackerServer.
		return (TrackerServer) instance;
	}
	
	public TrackerSettings getTrackerSettings() {
		// The constructor accepts only TrackerSettings, which is the type this cast expects.
		return (TrackerSettings) settings;
	}
	
	protected Connection createConnection(ServerSocketChannel server, SocketChannel channel) {
		return new PeerConnection(channel);
	}
	
	public static void main(String[] args) throws IOException {
		
		File configFile = new File("tracker.config");
		Configuration config = new PropertiesConfiguration(configFile);
		
		TrackerSettings settings = new TrackerSettings(config);
		
		// Here the port is the first argument, unlike the publish server where it is the second.
		if (args.length > 0) {
			int portNumber = Integer.parseInt(args[0]);
			settings.setSocketPortNumber(portNumber);
		}

		// Set up logger
		Logger logger = Logger.getLogger(settings.getLoggerName());
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.FINEST);
		ConsoleHandler handler = new ConsoleHandler();
		handler.setLevel(Level.FINEST);
		logger.addHandler(handler);

		TrackerServer server = new TrackerServer(settings);
		server.start();
	}

}

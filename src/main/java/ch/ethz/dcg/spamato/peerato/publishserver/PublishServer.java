/*
 * Starts the publish server. It loads publishserver.config from the working directory into
 * PublishSettings, takes the ranges file path from args[0] and an optional port from args[1], and
 * sets up console logging. It then starts a ConnectionManager that wraps each accepted socket in a
 * ClientConnection sharing that ranges file.
 */
package ch.ethz.dcg.spamato.peerato.publishserver;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.config.PropertiesConfiguration;
import ch.ethz.dcg.spamato.peerato.common.Connection;
import ch.ethz.dcg.spamato.peerato.common.ConnectionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PublishServer extends ConnectionManager {

	private File ipRangesFile;
	
	public PublishServer(PublishSettings settings, File iprangesFile) throws IOException {
		super(settings);
		this.ipRangesFile = iprangesFile;
	}

	protected Connection createConnection(ServerSocketChannel server,
			SocketChannel channel) {
		// Each accepted channel gets its own connection object, all pointing at the same ranges
		// file.
		return new ClientConnection(channel, this.ipRangesFile);
	}
	
	public static void main(String[] args) throws IOException {

		File configFile = new File("publishserver.config");
		Configuration config = new PropertiesConfiguration(configFile);
		
		PublishSettings settings = new PublishSettings(config);

		// The port override is the optional second argument, while args[0] is required below; for
		// example, arguments "ranges" and "10500" select port 10500.
		if (args.length > 1) {
			int portNumber = Integer.parseInt(args[1]);
			settings.setSocketPortNumber(portNumber);
		}
		
		String ipRangesFileName = args[0];
		File ipRangesFile = new File(ipRangesFileName);
		// Startup fails before the server is built if the ranges file does not exist.
		if (!ipRangesFile.exists()) throw new FileNotFoundException(ipRangesFile.getAbsolutePath());

		// Set up logger
		Logger logger = Logger.getLogger(settings.getLoggerName());
		// Records go only to this console handler and not to parent handlers, and both levels are
		// FINEST so every level is printed.
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.FINEST);
		ConsoleHandler handler = new ConsoleHandler();
		handler.setLevel(Level.FINEST);
		logger.addHandler(handler);
		
		PublishServer server = new PublishServer(settings, ipRangesFile);
		server.start();
	}

}

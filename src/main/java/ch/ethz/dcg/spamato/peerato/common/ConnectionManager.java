package ch.ethz.dcg.spamato.peerato.common;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.logging.Logger;

/**
 * A peerato server: it listens on the port of its settings (from its construction on) and gives
 * each connection it accepts a thread; the connections handle their messages one at a time,
 * under the server's lock. The last one made is the instance.
 */
public abstract class ConnectionManager {
	protected static ConnectionManager instance;

	protected Settings settings;
	private final ServerSocketChannel server;
	/**
	 * Daemon timer, so it does not keep the JVM alive once the other threads end.
	 */
	private final Timer timer = new Timer(true);

	public ConnectionManager(Settings settings) throws IOException {
		instance = this;
		this.settings = settings;
		server = ServerSocketChannel.open();
		// The port is taken from construction on, before start. A port already in use makes the
		// constructor throw an IOException.
		server.bind(new InetSocketAddress(settings.getSocketPortNumber()));
	}

	public static ConnectionManager getInstance() {
		return instance;
	}

	public Logger getLogger() {
		return Logger.getLogger(settings.getLoggerName());
	}

	public Timer getTimer() {
		return timer;
	}

	protected abstract Connection createConnection(ServerSocketChannel server, SocketChannel channel);

	/**
	 * Accepts connections for as long as the server runs.
	 */
	public void start() throws IOException {
		getLogger().info(getClass().getSimpleName() + " listening on port " + settings.getSocketPortNumber());
		while (server.isOpen()) {
			// accept blocks. Each connection reads on its own thread, so one slow peer does not
			// hold up accepting.
			final Connection connection = createConnection(server, server.accept());
			new Thread(() -> connection.receive(this)).start();
		}
	}
}

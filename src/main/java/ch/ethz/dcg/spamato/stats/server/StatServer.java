/*
 * Runs the statistics server. It loads the MySQL driver and reads the port, backlog and pool size
 * from StatServerSettings. It then accepts sockets forever and hands each one to a shared
 * BufferedThreadPool as a ClientConnectionTask. When callHandlers gets a report, the same pool
 * runs one HandlerTask per registered StatisticHandler. Pool threads come from createThread, so
 * every task runs on a DBThread bound to the configured connection string, which is why handlers
 * can cast the current thread to DBThread.
 */
package ch.ethz.dcg.spamato.stats.server;

import ch.ethz.dcg.spamato.db.utils.DBThread;
import ch.ethz.dcg.spamato.stats.server.data.ServerStatReport;
import ch.ethz.dcg.spamato.stats.server.process.handler.CollaborativeLogger;
import ch.ethz.dcg.spamato.stats.server.process.handler.DecisionLogger;
import ch.ethz.dcg.spamato.stats.server.process.handler.DecisionPropertiesLogger;
import ch.ethz.dcg.spamato.stats.server.process.handler.FilterLogger;
import ch.ethz.dcg.spamato.stats.server.process.handler.FilterPropertiesLogger;
import ch.ethz.dcg.spamato.stats.server.process.handler.HandlerTask;
import ch.ethz.dcg.spamato.stats.server.process.handler.MailLogger;
import ch.ethz.dcg.spamato.stats.server.process.handler.StatisticHandler;
import ch.ethz.dcg.spamato.stats.server.process.handler.StatisticsLogger;
import ch.ethz.dcg.thread.BufferedThreadPool;
import ch.ethz.dcg.thread.TaskThread;
import ch.ethz.dcg.thread.TaskThreadFactory;
import ch.ethz.dcg.thread.ThreadPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class StatServer implements TaskThreadFactory{

	private static final String VERSION = "0.99";

	private ServerSocket serverSocket = null;
	private BufferedThreadPool threadPool = null;
	private ArrayList<StatisticHandler> handlers = new ArrayList<StatisticHandler>();

	/**
	 * Single instance, created and initialised on the first getInstance call.
	 */
	private static StatServer theInstance;

	//Load JDBC Driver
	static {
		// This block runs when the class is initialised, before main redirects stderr, so this
		// failure message reaches the console; the process then exits with status 1.
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (Exception e) {
			System.err.println("No mysql driver found!");
			e.printStackTrace();
			System.exit(1);
		}
	}

	public static StatServer getInstance() {
		if(theInstance == null) {
			theInstance = new StatServer();
			// initServer runs once, right after construction, so the socket is bound and the
			// handler list is filled before the instance is returned.
			theInstance.initServer();
		}

		return theInstance;
	}

	private void initServer() {
		try {
			int port  = Integer.parseInt(StatServerSettings.getInstance().getSetting("server.port"));
			int backLog = Integer.parseInt(StatServerSettings.getInstance().getSetting("server.backlog"));

			// The backlog is the queue length for connections not yet accepted, for example 100
			// with the default settings.
			serverSocket = new ServerSocket(port, backLog);
		} catch (IOException e) {
			System.err.println("Could not listen on port: " + StatServerSettings.getInstance().getSetting("server.port") + ".");
			System.exit(1);
		}

		threadPool = new BufferedThreadPool(this, Integer.parseInt(StatServerSettings.getInstance().getSetting("concurrent.connections")));

		initHandlers();
		printWelcomeMessage();
	}

	private void startServer() {
		while(true) {
			// Any Throwable from accepting or dispatching is printed and the loop continues, so
			// one failing connection does not stop the server.
			try {
				Socket socket = serverSocket.accept();
				// The timeout applies to reads on this socket; with the default settings, a read
				// blocked for more than 60000 ms fails.
				socket.setSoTimeout(StatServerSettings.getInstance().getIntSetting("connection.timeout.millis"));

				threadPool.handleTask(new ClientConnectionTask(socket));
			} catch (Throwable t) {
				//TODO logging
				t.printStackTrace();
			}
		}
	}

	private void initHandlers() {
		handlers.add(new DecisionLogger());
		handlers.add(new DecisionPropertiesLogger());
		handlers.add(new FilterLogger());
		handlers.add(new FilterPropertiesLogger());
		handlers.add(new MailLogger());
		handlers.add(new StatisticsLogger());
		handlers.add(new CollaborativeLogger());
	}

	public void callHandlers(ServerStatReport statReport) {
		// Each handler gets its own task on the shared pool, so this loop never waits for a
		// handler to finish; the list order is only the order in which tasks are submitted.
		for(StatisticHandler handler : handlers) {
			threadPool.handleTask(new HandlerTask(statReport, handler));
		}
	}

	public TaskThread createThread(ThreadPool threadPool) {
		return new DBThread(threadPool, StatServerSettings.getInstance().getSetting("db.connection.string"));
	}

	private void printWelcomeMessage() {
		StringBuilder handlerText = new StringBuilder();

		for(StatisticHandler handler : handlers) {
			String name = handler.getClass().getName();
			// Produces one line per handler with its fully qualified class name, for example "  -
			// ...DecisionLogger (stores decisions of checks)".
			handlerText.append(String.format("  - %1$s (%2$s)\n", name, handler.getWelcomeMessage()));
		}

		System.out.println("***********************************************************************");
		System.out.println("  Statistics Server");
		System.out.println("  -------------------------------------------------------------------");
		System.out.println("  Version: " + VERSION);
		System.out.println("  Listening on Port: " + StatServerSettings.getInstance().getSetting("server.port"));
		System.out.println("  Number of concurrent connections supported: " + StatServerSettings.getInstance().getSetting("concurrent.connections"));
		System.out.println("  -------------------------------------------------------------------");
		System.out.println("  Statistic-Handlers:\n" + handlerText.toString());
		System.out.println("***********************************************************************");
	}



	public static void main(String[] args) {
		// Must run before getInstance so that error output from initServer goes to the file.
		initErrorStream();

		StatServer server = getInstance();
		server.startServer();
	}

	private static void initErrorStream() {
		PrintStream stderr = null;
		try {
			// The file is opened without append, so each start truncates the previous error file.
			stderr = new PrintStream(new FileOutputStream(new File(StatServerSettings.getInstance().getSetting("error.stream.filename"))));
			System.setErr(stderr);
		} catch (Exception e) {
			System.out.println("Redirect: Unable to open error file!");
			System.exit(1);
		}
	}

}

package ch.ethz.dcg.spamato.logging;

import ch.ethz.dcg.plugin.PluginContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The loggers of the plugins: one per plugin key, writing to the error stream of the moment, which
 * SpamatoFactory sends to the profile's error_log.txt.
 */
public final class LogFacility {
	private static final String ROOT = "spamato";

	/**
	 * Looks up System.err on every record instead of holding a stream, so a later System.setErr
	 * takes effect.
	 */
	private static final Handler ERROR_STREAM = new Handler() {
		public void publish(LogRecord record) {
			if (isLoggable(record))
				System.err.print(getFormatter().format(record));
		}

		public void flush() {
			System.err.flush();
		}

		public void close() {
		}
	};

	static {
		ERROR_STREAM.setFormatter(new SimpleFormatter());
		Logger root = Logger.getLogger(ROOT);
		// Records stop at the spamato logger, so the JVM's console handler does not print them a
		// second time.
		root.setUseParentHandlers(false);
		root.addHandler(ERROR_STREAM);
	}

	private LogFacility() {
	}

	/**
	 * The logger of the given plugin; without a context, the common logger.
	 */
	public static Logger getLogger(PluginContext context) {
		// Plugin loggers are children of the root logger and reach its handler through it.
		return Logger.getLogger(context == null ? ROOT : ROOT + "." + context.getKey());
	}

	public static void logStackTrace(Logger logger, Level level, Throwable throwable) {
		StringWriter trace = new StringWriter();
		// The whole trace goes into the message text, so the plain formatter prints it.
		throwable.printStackTrace(new PrintWriter(trace));
		logger.log(level, trace.toString());
	}
}

package ch.ethz.dcg.spamato.peerato.common;

import ch.ethz.dcg.plugin.Configuration;

import java.io.IOException;

/**
 * The settings of a peerato server, kept in a configuration: logger_name and socket_port_number
 * (10401 unless the server sets another default).
 */
public abstract class Settings {
	protected static final String LOGGER_NAME = "logger_name";
	protected static final String SOCKET_PORT_NUMBER = "socket_port_number";

	protected Configuration config;

	public Settings(Configuration config) throws IOException {
		this.config = config;
	}

	/** A default never overwrites a value, so the defaults a subclass sets first win. */
	protected void setDefaultValues() {
		// The constructor does not call this. A subclass calls it after setting its own defaults.
		config.setDefault(LOGGER_NAME, "spamato.peerato");
		config.setDefault(SOCKET_PORT_NUMBER, String.valueOf(10401));
	}

	public String getLoggerName() {
		return config.get(LOGGER_NAME);
	}

	public int getSocketPortNumber() {
		// Throws NumberFormatException if the value is missing or not a whole number.
		return Integer.parseInt(config.get(SOCKET_PORT_NUMBER));
	}

	public void setSocketPortNumber(int portNumber) {
		config.set(SOCKET_PORT_NUMBER, String.valueOf(portNumber));
	}
}

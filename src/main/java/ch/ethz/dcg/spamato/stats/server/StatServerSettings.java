/*
 * Supplies the server's settings to the CustomSettings base class: buildDefaultsTable gives the
 * default string values and getFileName names the config file.
 */
package ch.ethz.dcg.spamato.stats.server;

import ch.ethz.dcg.spamato.base.common.util.CustomSettings;

public final class StatServerSettings extends CustomSettings {

	private static final String FILE_NAME = "stat.server.config";


	private StatServerSettings() {
		//private constructor to avoid instantiation without settings
	}

	@Override
	public void buildDefaultsTable() {
		defaults.clear();
		defaults.put("server.backlog", "100");
		defaults.put("server.port", String.valueOf(10083));
		defaults.put("concurrent.connections", "50");
		defaults.put("connection.timeout.millis", "60000");
		defaults.put("error.stream.filename", "stat.server.error.log");
		defaults.put("db.connection.string", "jdbc:mysql://db.example/statsdb?user=USER&password=PASSWORD&autoReconnect=true");
		defaults.put("google.cache.timeout.days", "1");
		defaults.put("google.concurrent.connections", "10");
		defaults.put("stat.report.timeout.seconds", "60");
		defaults.put("mail.sender.name", "Spamato");
		defaults.put("mail.sender.address", "admin@mail.example");
		defaults.put("mail.server.smtp", "smtp.example");
	}

	@Override
	public String getDescription() {
		return "Settings for the Statistic Server";
	}

	@Override
	protected String getFileName() {
		return FILE_NAME;
	}

	public static StatServerSettings getInstance() {
		// Lazily creates the single settings object in the inherited theInstance field and returns
		// it cast to this type.
		if(theInstance == null) {
			theInstance = new StatServerSettings();
		}

		return (StatServerSettings) theInstance;
	}
}

/*
 * Publish-server configuration that sets its own defaults (logger name and port 10402), then the
 * base defaults, and saves the configuration once all defaults are in place.
 */
package ch.ethz.dcg.spamato.peerato.publishserver;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.spamato.peerato.common.Settings;

import java.io.IOException;

public class PublishSettings extends Settings {

	public PublishSettings(Configuration config) throws IOException {
		super(config);
		setDefaultValues();
		
		config.save();
	}
	
	protected void setDefaultValues() {
		config.setDefault(LOGGER_NAME, "spamato.publishserver");
		config.setDefault(SOCKET_PORT_NUMBER, String.valueOf(10402));
		super.setDefaultValues();
	}

}

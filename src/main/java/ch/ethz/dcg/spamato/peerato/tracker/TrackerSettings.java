/*
 * Tracker configuration that adds a restrict_files flag (default false) and a
 * peer_list_answer_const integer (default 5) to the base settings. It applies tracker defaults
 * before the base ones and saves the configuration. Both getters parse the stored string on every
 * call.
 */
package ch.ethz.dcg.spamato.peerato.tracker;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.spamato.peerato.common.Settings;

import java.io.IOException;

public class TrackerSettings extends Settings {

	protected static final String RESTRICT_FILES = "restrict_files";
	protected static final String PEER_LIST_ANSWER_CONST = "peer_list_answer_const";
	
	public TrackerSettings(Configuration config) throws IOException {
		super(config);
		setDefaultValues();
		
		config.save();
	}
	
	protected void setDefaultValues() {
		config.setDefault(LOGGER_NAME, "spamato.trackerserver");
		config.setDefault(RESTRICT_FILES, String.valueOf(false));
		config.setDefault(PEER_LIST_ANSWER_CONST, String.valueOf(5));
		super.setDefaultValues();
	}
	
	public boolean restrictFiles() {
		// Any value other than "true", ignoring case, reads as false.
		return Boolean.parseBoolean(config.get(RESTRICT_FILES));
	}
	
	public int getPeerListAnswerConst() {
		// This throws NumberFormatException if the stored value is not a valid integer.
		return Integer.parseInt(config.get(PEER_LIST_ANSWER_CONST));
	}
	
}

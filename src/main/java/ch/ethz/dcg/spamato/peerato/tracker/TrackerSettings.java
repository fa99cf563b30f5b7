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
		config.setDefault("logger_name", "spamato.trackerserver");
		config.setDefault("restrict_files", String.valueOf(false));
		config.setDefault("peer_list_answer_const", String.valueOf(5));
		super.setDefaultValues();
	}
	
	public boolean restrictFiles() {
		String restrictFiles = config.get(RESTRICT_FILES);
		return Boolean.parseBoolean(restrictFiles);
	}
	
	public int getPeerListAnswerConst() {
		String peerListAnswerConst = config.get(PEER_LIST_ANSWER_CONST);
		return Integer.parseInt(peerListAnswerConst);
	}
	
}

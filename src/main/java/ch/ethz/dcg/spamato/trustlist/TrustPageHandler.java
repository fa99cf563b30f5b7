/*
 * Backs a web page for a TrustList, keeping its view state (show filter, lower-cased search query,
 * check-all flag, pending import lines) and a CommitableConfiguration of staged settings. save
 * checks the two thresholds before committing, and abort resets view state and drops staged
 * changes. Subclasses build the HTML table, and getSQLSearchQuery turns the search text into an
 * SQL wildcard pattern.
 */
package ch.ethz.dcg.spamato.trustlist;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.plugin.config.CommitableConfiguration;
import ch.ethz.dcg.spamato.logging.LogFacility;
import ch.ethz.dcg.spamato.webconfig.AbstractPageHandler;
import ch.ethz.dcg.spamato.webconfig.html.table.HTMLTable;

import java.util.logging.Logger;

public abstract class TrustPageHandler extends AbstractPageHandler {
	
	/**
	 * Filter choices for the table; all but ALL reuse the texts of the matching
	 * TrustEntry.TrustType, and AUTOMATIC has no filter of its own.
	 */
	public enum ShowType {
		ALL("all"),
		TRUSTED(TrustEntry.TrustType.TRUSTED.getText()),
		DISTRUSTED(TrustEntry.TrustType.DISTRUSTED.getText()),
		INDIFFERENT(TrustEntry.TrustType.INDIFFERENT.getText());
		
		String text;

		ShowType(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
		
		public static String[] getAllTexts() {
			String[] allTexts = new String[ShowType.values().length];
			for (int i = 0; i < ShowType.values().length; i++) {
				allTexts[i] = ShowType.values()[i].getText();
			}
			return allTexts;
		}
	}

	public enum SelectAction {
		NOACTION("Actions..."),
		DELETE("delete them"),
		TRUSTED("mark trusted"),
		DISTRUSTED("mark distrusted"),
		INDIFFERENT("mark indifferent"),
		AUTOMATIC("mark automatic");
		
		String text;

		SelectAction(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
		
		public static String[] getAllTexts() {
			String[] allTexts = new String[SelectAction.values().length];
			for (int i = 0; i < SelectAction.values().length; i++) {
				allTexts[i] = SelectAction.values()[i].getText();
			}
			return allTexts;
		}
		
		public static SelectAction getByText(String text) {
			for (SelectAction action : SelectAction.values()) {
				if (action.getText().equals(text)) {
					return action;
				}
			}
			// An unknown or null text maps to NOACTION rather than throwing, unlike
			// TrustType.getByText.
			return NOACTION;
		}
	}

	private ShowType showType = ShowType.TRUSTED;
	private String searchQuery = "";
	private boolean checkAll = false;
	private Iterable<String> importEntries = null;
	
	private HTMLTable trustTable;
	private Logger logger;
	private CommitableConfiguration config;
	private TrustList trustlist;
	private PluginContext pluginContext;

	public TrustPageHandler(PluginContext pluginContext, TrustList trustlist) {
		super(pluginContext);
		this.trustlist = trustlist;
		this.config = new CommitableConfiguration(pluginContext.getDefaultConfiguration());
		this.logger = LogFacility.getLogger(pluginContext);
		
		// Runs after trustlist, config and logger are assigned, so the getters work, but before
		// any subclass constructor body, so subclass fields are still unset.
		trustTable = createTrustTable();

		setDefaults();
	}
	
	private void setDefaults() {
		showType = ShowType.TRUSTED;
		checkAll = false;
		searchQuery = "";
		importEntries = null;
	}

	public void save() {
		// keep the distrust threshold below the trust threshold
		try {
			int trustThreshold = Integer.parseInt(config.get(
					TrustList.ConfigTypes.TRUST_THRESHOLD.name()));
			int distrustThreshold = Integer.parseInt(config.get(
					TrustList.ConfigTypes.DISTRUST_THRESHOLD.name()));
			// Example: trust 5 with distrust 5 or 7 stores distrust 4, one below trust.
			if (distrustThreshold >= trustThreshold) {
				config.set(TrustList.ConfigTypes.DISTRUST_THRESHOLD.name(),
						String.valueOf(trustThreshold - 1));
			}
			
			String newUnknownType = config.get(
					TrustList.ConfigTypes.UNKNOWN_ENTRIES.name());
			config.set(TrustList.ConfigTypes.UNKNOWN_ENTRIES.name(),
					newUnknownType);
			
			config.commit();
		} catch (NumberFormatException e) {
			// A non-numeric or missing threshold aborts every staged change, not only the
			// thresholds, and nothing is committed.
			logger.warning("The changes are not saved, since a threshold is no number: " + e.getMessage());
			config.abort();
		}
	}
	
	public void abort() {
		setDefaults();
		config.abort();
	}

	/**
	 * The name is ignored; every name gets the same staged configuration.
	 */
	public Configuration getConfig(String name) {
		return config;
	}

	public TrustList getTrustlist() {
		return trustlist;
	}
	
	public Logger getLogger() {
		return logger;
	}
	
	public void setSearchQuery(String searchQuery) {
		// Stored lower-cased, like TrustEntry keys; a null query throws NullPointerException.
		this.searchQuery = searchQuery.toLowerCase();
	}
	
	public String getSearchQuery() {
		return searchQuery;
	}
	
	/**
	 * Escapes the % (a special character in SQL) in the search string and
	 * encloses it by wildcards, so the user gets results if the key contains
	 * the searched string.
	 */
	public String getSQLSearchQuery() {
		// An empty query comes back unchanged, not as a match-everything pattern.
		if (searchQuery == null || searchQuery.equals("")) {
			return searchQuery;
		}
		
		// The replacement puts a literal backslash before each percent sign, so 50% becomes 50\%.
		String sqlQuery = searchQuery.replaceAll("%", "\\\\%");
		// %1$s is the escaped query and %% a literal percent, so "ab" becomes "%ab%".
		sqlQuery = String.format("%%%1$s%%", sqlQuery);
		return sqlQuery;
	}
	
	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	public void setCheckAll(boolean checkAll) {
		this.checkAll = checkAll;
	}
	
	public boolean getCheckAll() {
		return checkAll;
	}
	
	
	public ShowType getShowType() {
		return showType;
	}
	
	public void setImportEntries(Iterable<String> importEntries) {
		this.importEntries = importEntries;
	}
	
	public Iterable<String> getImportEntries() {
		return importEntries;
	}
	
	public abstract HTMLTable createTrustTable();
	
	public HTMLTable getTrustTable() {
		return trustTable;
	}
}

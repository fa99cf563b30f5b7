package ch.ethz.dcg.spamato.trustlist;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.spamato.db.DBMain;
import ch.ethz.dcg.spamato.db.utils.DBIterable;
import ch.ethz.dcg.spamato.db.utils.SQLUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;

/**
 * The trust list: entries (mail addresses, domains, '*' for wildcards) with their trust and
 * their counts, kept in the database of the plugin. An entry of type TRUSTED, DISTRUSTED or
 * INDIFFERENT is what its type says; an AUTOMATIC one is trusted from the trust threshold up,
 * distrusted from the distrust threshold down, and indifferent in between. UNKNOWN_ENTRIES is
 * the type (its text) of keys the list does not hold.
 */
public class TrustList {
	public enum ConfigTypes {
		/**
		 * Defaults are text because Configuration holds strings. The thresholds are parsed on
		 * every use, so a non-number makes the checks throw NumberFormatException.
		 */
		TRUST_THRESHOLD("10"), DISTRUST_THRESHOLD("-10"), UNKNOWN_ENTRIES(TrustEntry.TrustType.INDIFFERENT.getText());

		private final String defaultValue;

		ConfigTypes(String defaultValue) {
			this.defaultValue = defaultValue;
		}

		public String getDefaultValue() {
			return defaultValue;
		}
	}

	/**
	 * Must match the columns DBTrustEntry reads by name and the order of the VALUES in addEntry.
	 */
	private static final String COLUMNS = "real_key, trust, seen, ham, spam, reported, revoked, type, date";

	private final PluginContext context;
	private final Configuration config;
	private final DBMain dbMain;

	public TrustList(PluginContext context, Configuration config, DBMain dbMain) throws SQLException {
		this.context = context;
		this.config = config;
		this.dbMain = dbMain;
		// Registers a default for every key, so config.get finds a value before the user has saved
		// any.
		for (ConfigTypes type : ConfigTypes.values())
			config.setDefault(type.name(), type.getDefaultValue());
		// Created only when missing, so a later change to this schema does not reach an existing
		// table.
		if (!dbMain.tableExists(context, "trust_entries"))
			dbMain.executeUpdate(context, "CREATE TABLE trust_entries (real_key VARCHAR(255) NOT NULL PRIMARY KEY, trust INT NOT NULL, "
					+ "seen INT NOT NULL, ham INT NOT NULL, spam INT NOT NULL, reported INT NOT NULL, revoked INT NOT NULL, "
					+ "type VARCHAR(16) NOT NULL, date TIMESTAMP NOT NULL)");
	}

	private int getTrustThreshold() {
		return Integer.parseInt(config.get(ConfigTypes.TRUST_THRESHOLD.name()));
	}

	private int getDistrustThreshold() {
		return Integer.parseInt(config.get(ConfigTypes.DISTRUST_THRESHOLD.name()));
	}

	/**
	 * With the defaults 10 and -10, an AUTOMATIC entry at 10 is trusted, at -10 distrusted, and
	 * from 9 to -9 indifferent. Keep this equal to the SQL in trusted().
	 */
	public boolean isTrustedEntry(TrustEntry entry) {
		return entry.getType() == TrustEntry.TrustType.TRUSTED
				|| (entry.getType() == TrustEntry.TrustType.AUTOMATIC && entry.getTrust() >= getTrustThreshold());
	}

	public boolean isDistrustedEntry(TrustEntry entry) {
		return entry.getType() == TrustEntry.TrustType.DISTRUSTED
				|| (entry.getType() == TrustEntry.TrustType.AUTOMATIC && entry.getTrust() <= getDistrustThreshold());
	}

	public boolean isIndifferentEntry(TrustEntry entry) {
		return !isTrustedEntry(entry) && !isDistrustedEntry(entry);
	}

	/** The SQL condition of each kind of entry, followed by its parameters, the thresholds. */
	private Object[] trusted() {
		// The SQL compares enum names, as addEntry and setType store them. Keep these conditions
		// equal to isTrustedEntry and its siblings so that counts and listings agree with the Java
		// checks.
		return new Object[] {"(type='TRUSTED' OR (type='AUTOMATIC' AND trust >= ?))", getTrustThreshold()};
	}

	private Object[] distrusted() {
		return new Object[] {"(type='DISTRUSTED' OR (type='AUTOMATIC' AND trust <= ?))", getDistrustThreshold()};
	}

	private Object[] indifferent() {
		// Parameters follow the placeholders: the trust threshold for '<', then the distrust
		// threshold for '>'.
		return new Object[] {"(type='INDIFFERENT' OR (type='AUTOMATIC' AND trust < ? AND trust > ?))", getTrustThreshold(),
				getDistrustThreshold()};
	}

	/**
	 * A condition with no parameters, so query's parameter array starts empty.
	 */
	private static final Object[] ALL = {"1=1"};

	public int getNumberOfAllEntries(String search) {
		return count(ALL, search);
	}

	public int getNumberOfTrustedEntries(String search) {
		return count(trusted(), search);
	}

	public int getNumberOfDistrustedEntries(String search) {
		return count(distrusted(), search);
	}

	public int getNumberOfIndifferentEntries(String search) {
		return count(indifferent(), search);
	}

	public DBIterable<DBTrustEntry, TrustEntry> getAllEntries(String search) {
		return entries(ALL, search);
	}

	public DBIterable<DBTrustEntry, TrustEntry> getTrustedEntries(String search) {
		return entries(trusted(), search);
	}

	public DBIterable<DBTrustEntry, TrustEntry> getDistrustedEntries(String search) {
		return entries(distrusted(), search);
	}

	public DBIterable<DBTrustEntry, TrustEntry> getIndifferentEntries(String search) {
		return entries(indifferent(), search);
	}

	/**
	 * Runs "[select] WHERE [condition] [AND key LIKE search] [order]": the search is empty, or an
	 * SQL LIKE pattern in which '\' escapes.
	 */
	private ResultSet query(Connection connection, String select, Object[] condition, String search, String order) throws SQLException {
		boolean searching = search != null && !search.isEmpty();
		// Skips the SQL text at index 0 and keeps the thresholds. When searching, copyOfRange pads
		// one slot at the end for the pattern: trusted() with a search gives {10, search}, and ALL
		// without one gives {}.
		Object[] parameters = Arrays.copyOfRange(condition, 1, condition.length + (searching ? 1 : 0));
		if (searching)
			parameters[parameters.length - 1] = search;
		// Only the condition text and the order are concatenated; every value is a parameter.
		// order must bring its own leading space.
		return new SQLUtils(connection).submitQuery(select + " WHERE " + condition[0] + (searching ? " AND real_key LIKE ? ESCAPE '\\'" : "")
				+ order, parameters);
	}

	private int count(Object[] condition, String search) {
		Connection connection = null;
		try {
			connection = dbMain.getConnection(context);
			ResultSet result = query(connection, "SELECT COUNT(*) FROM trust_entries", condition, search, "");
			// COUNT(*) always yields one row, so the result of next() is not checked.
			result.next();
			return result.getInt(1);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} finally {
			DBMain.closeConnection(connection);
		}
	}

	/** The entries in the order of their keys; the iterable closes its connection. */
	private DBIterable<DBTrustEntry, TrustEntry> entries(Object[] condition, String search) {
		try {
			ResultSet result = query(dbMain.getConnection(context), "SELECT " + COLUMNS + " FROM trust_entries", condition, search,
					" ORDER BY real_key");
			return new DBIterable<DBTrustEntry, TrustEntry>(result, true, new DBTrustEntry());
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds an entry of the given type with no counts, or gives an entry it holds that type. */
	public void addEntry(String key, TrustEntry.TrustType type) throws SQLException {
		// Tries the update first, so an existing key keeps its counts and only its type and date
		// change.
		if (setType(key, type))
			return;
		// Keys are lower-cased, as TrustEntry stores them; the counts start at 0 and the date is
		// now.
		update("INSERT INTO trust_entries (" + COLUMNS + ") VALUES (?, 0, 0, 0, 0, 0, 0, ?, ?)", key.toLowerCase(), type.name(),
				new Timestamp(System.currentTimeMillis()));
	}

	/** Gives an entry a type; false when there is no such entry. */
	public boolean setType(String key, TrustEntry.TrustType type) throws SQLException {
		// real_key is the primary key, so at most one row changes.
		return update("UPDATE trust_entries SET type=?, date=? WHERE real_key=?", type.name(), new Timestamp(System.currentTimeMillis()),
				key.toLowerCase()) > 0;
	}

	public void deleteEntry(String key) throws SQLException {
		// A missing key changes nothing and raises no error.
		update("DELETE FROM trust_entries WHERE real_key=?", key.toLowerCase());
	}

	private int update(String sql, Object... parameters) throws SQLException {
		// Obtained before the try, so a failed getConnection leaves nothing to close.
		Connection connection = dbMain.getConnection(context);
		try {
			return new SQLUtils(connection).submitUpdate(sql, parameters);
		} finally {
			DBMain.closeConnection(connection);
		}
	}
}

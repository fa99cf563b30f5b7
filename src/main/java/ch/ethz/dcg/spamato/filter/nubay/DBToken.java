package ch.ethz.dcg.spamato.filter.nubay;

import ch.ethz.dcg.spamato.db.utils.DBObject;
import ch.ethz.dcg.spamato.filter.nubay.bayes.NuBayToken;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps one row of the tokens table to a NuBayToken, returning null for rows the matcher rejects.
 */
public class DBToken implements DBObject<NuBayToken> {

	/**
	 * One shared default matcher for all instances and the static get.
	 */
	private static final DBTokenMatcher DEFAULT_MATCHER = new DefaultDBTokenMatcher();

	DBTokenMatcher matcher;

	public DBToken() {
		this(DEFAULT_MATCHER);
	}

	DBToken(DBTokenMatcher matcher) {
		this.matcher = matcher;
	}

	/**
	 * Goes through getMatcher, so a subclass in this package can change which rows are kept.
	 */
	public NuBayToken getObject(ResultSet resultSet) throws SQLException {
		return get(resultSet, getMatcher());
	}

	public static NuBayToken get(ResultSet resultSet) throws SQLException {
		return get(resultSet, DEFAULT_MATCHER);
	}

	/**
	 * Reads the columns name, ham, spam, probability and date by name.
	 */
	static NuBayToken get(ResultSet resultSet, DBTokenMatcher matcher) throws SQLException {
		// A NULL date column makes getTimestamp return null, and getTime then throws
		// NullPointerException.
		NuBayToken token = new NuBayToken(resultSet.getString("name"), resultSet.getInt("ham"), resultSet.getInt("spam"),
				resultSet.getDouble("probability"), resultSet.getTimestamp("date").getTime());
		// Callers must handle null, which means the matcher rejected the row.
		return matcher.matches(token) ? token : null;
	}

	DBTokenMatcher getMatcher() {
		return matcher;
	}
}

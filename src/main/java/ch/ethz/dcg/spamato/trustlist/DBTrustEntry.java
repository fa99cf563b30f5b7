/*
 * Turns one result-set row into a TrustEntry and passes it through a matcher, returning null for a
 * row the matcher rejects. getObject uses the instance's matcher, and the static get methods use
 * either the accept-all default or a given matcher.
 */
package ch.ethz.dcg.spamato.trustlist;

import ch.ethz.dcg.spamato.db.utils.DBObject;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBTrustEntry implements DBObject<TrustEntry> {

	private static final DBTrustEntryMatcher DEFAULT_MATCHER = new DefaultDBTrustEntryMatcher();

	DBTrustEntryMatcher matcher;
	
	protected DBTrustEntry() {
		this(DEFAULT_MATCHER);
	}
	
	protected DBTrustEntry(DBTrustEntryMatcher matcher) {
		this.matcher = matcher;
	}
	
	public TrustEntry getObject(ResultSet resultSet) throws SQLException {
		return get(resultSet, getMatcher());
	}
	
	public static TrustEntry get(ResultSet resultSet) throws SQLException {
		return get(resultSet, DEFAULT_MATCHER);
	}
	
	public static TrustEntry get(ResultSet resultSet, DBTrustEntryMatcher matcher) throws SQLException {
		String key = resultSet.getString("real_key");
		int trust = resultSet.getInt("trust");
		int seen = resultSet.getInt("seen");
		int ham = resultSet.getInt("ham");
		int spam = resultSet.getInt("spam");
		int reported = resultSet.getInt("reported");
		int revoked = resultSet.getInt("revoked");
		// valueOf matches the constant name, such as TRUSTED, not the lower-case text; any other
		// value throws IllegalArgumentException.
		TrustEntry.TrustType type = TrustEntry.TrustType.valueOf(
				resultSet.getString("type"));
		// A NULL date column makes getTimestamp return null, so this line throws.
		Date date = new Date(
				resultSet.getTimestamp("date").getTime());
		TrustEntry entry = new TrustEntry(
				key, trust, seen, ham, spam, reported, revoked, type,
				date);
		return matcher.matches(entry) ? entry : null;
	}
	
	public DBTrustEntryMatcher getMatcher() {
		return matcher;
	}
}

package ch.ethz.dcg.spamato.db.utils;

import ch.ethz.dcg.thread.TaskThread;
import ch.ethz.dcg.thread.ThreadPool;

import java.sql.SQLException;

/**
 * A pool thread with a database connection of its own, opened when first asked for and opened
 * again when it was lost.
 */
public class DBThread extends TaskThread {
	private final String connectionURL;
	private SQLUtils sqlUtils;

	public DBThread(ThreadPool pool, String connectionURL) {
		super(pool);
		this.connectionURL = connectionURL;
	}

	/**
	 * The connection of this thread; null, after the failure was reported, when the database
	 * cannot be reached.
	 */
	public SQLUtils getSQLUtils() {
		try {
			// The validity check waits up to 5 seconds; a closed or broken connection is dropped
			// and reopened below.
			if (sqlUtils != null && !sqlUtils.getConnection().isValid(5)) {
				sqlUtils.close();
				sqlUtils = null;
			}
		} catch (SQLException e) {
			sqlUtils = null;
		}
		if (sqlUtils == null)
			sqlUtils = SQLUtils.createSQLUtils(connectionURL, false);
		return sqlUtils;
	}
}

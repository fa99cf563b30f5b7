package ch.ethz.dcg.spamato.db.utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

/**
 * Wrapper for JDBC sql connection, which provides some handy methods for
 * 'sending' stuff to the database (PreparedStatements)
 * 
 */
public class SQLUtils {

	private Connection connection = null;

	public SQLUtils(Connection sqlConnection) {
		this.connection = sqlConnection;
	}

	public static SQLUtils createSQLUtils(String connectionURL)
			throws SQLException {
			return new SQLUtils(DriverManager.getConnection(connectionURL));
	}

	/**
	 * Returns null when the connection fails; if kill is true, the whole JVM is exited instead.
	 */
	public static SQLUtils createSQLUtils(String connectionURL, boolean kill) {
		try {
			Connection connection = DriverManager.getConnection(connectionURL);
			return new SQLUtils(connection);
		} catch (Exception e) {
			e.printStackTrace();
			if (kill)
				System.exit(1);
		}
		return null;
	}

	/**
	 * Close the SQL-Connection.
	 * 
	 * @return false if something went wrong, true otherwise
	 */
	public boolean close() {
		boolean returnValue = true;
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				e.printStackTrace();
				returnValue = false;
			}
			// The field is cleared even when close fails, so any later use of this wrapper fails
			// on a null connection.
			connection = null;
		}
		return returnValue;
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return connection.getMetaData();
	}

	/**
	 * Submits an update query to the sql server with the given parameter
	 * objects, which will be passed to the PreparedStatement.
	 * 
	 * @param updateQuery
	 * @param params
	 * @return the number of updated rows
	 * @throws SQLException
	 */
	public int submitUpdate(String updateQuery, Object... params)
			throws SQLException {
			PreparedStatement stmt = prepareStatement(updateQuery, false, params);
			try {
				return stmt.executeUpdate();
			} finally {
				stmt.close();
			}
	}

	/**
	 * Submits an update query to the sql server with the given parameter
	 * objects, which will be passed to the PreparedStatement.
	 * 
	 * @param updateQuery
	 * @param params
	 * @return the keys of the created records
	 * @throws SQLException
	 */
	public List<Object> submitUpdateReturningKeys(String updateQuery,
			Object... params) throws SQLException {
			PreparedStatement stmt = prepareStatement(updateQuery, true, params);
			try {
				stmt.executeUpdate();
				ResultSet keyRS = stmt.getGeneratedKeys();
				List<Object> keys = new Vector<Object>();
				try {
					while (keyRS.next()) {
						keys.add(keyRS.getObject(1));
					}
				} finally {
					keyRS.close();
				}
				return keys;
			} finally {
				stmt.close();
			}
	}

	/**
	 * Sends a query to the sql server and returns the response ResultSet
	 * 
	 * @param query
	 * @param params
	 * @return the ResultSet
	 * @throws SQLException
	 */
	public ResultSet submitQuery(String query, Object... params)
			throws SQLException {
			// The statement is left open, because closing it would close the returned ResultSet;
			// the caller has to close it through the ResultSet's getStatement.
			final PreparedStatement stmt = prepareStatement(query, false, params);
			return stmt.executeQuery();
	}

	/**
	 * 
	 * @return The sql connection.
	 */
	public Connection getConnection() {
		return connection;
	}

	/**
	 * Execute an SQL statement that may return multiple results. Under some
	 * (uncommon) situations a single SQL statement may return multiple result
	 * sets and/or update counts. Normally you can ignore this unless you are
	 * (1) executing a stored procedure that you know may return multiple
	 * results or (2) you are dynamically executing an unknown SQL string.
	 * 
	 * @param query
	 *            any SQL statement
	 * @return true if the next result is a ResultSet, false if it is an update
	 *         count or there are no more results
	 * @throws SQLException
	 */
	public boolean execute(String query) throws SQLException {
		final Statement statement = connection.createStatement();
		try {
			return statement.execute(query);
		} finally {
			statement.close();
		}
	}

	/**
	 * Prepare a statement in order to be executed later
	 * 
	 * @param sql
	 *            query which should be execute later
	 * @param returnKeys
	 *            whether the statement is to return the keys it generates
	 * @param params
	 *            paremeters which will be set in the PreparedStatement
	 * @return a PreparedStatement with the set parameters
	 * @throws SQLException
	 *             if an error occurrred while building the PreparedStatement
	 */
	private PreparedStatement prepareStatement(String sql, boolean returnKeys, Object... params)
			throws SQLException {
		PreparedStatement stmt = (returnKeys ? connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : connection.prepareStatement(sql));
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				final Object curObj = params[i];
				// byte arrays go through setBytes so that they are bound as binary rather than
				// left to setObject's type mapping.
				if (curObj instanceof byte[])
					stmt.setBytes(i + 1, (byte[]) params[i]);
				else if (curObj instanceof String)
					stmt.setString(i + 1, (String) curObj);
				else
					stmt.setObject(i + 1, curObj);
			}
		}
		return stmt;
	}
}

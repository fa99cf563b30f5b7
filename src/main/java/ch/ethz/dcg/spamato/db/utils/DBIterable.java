package ch.ethz.dcg.spamato.db.utils;

import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.spamato.db.DBMain;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates once over a query's rows, mapping each row through the prototype and skipping rows it
 * maps to null. It is its own iterator, so it supports only a single pass.
 */
public class DBIterable<E extends DBObject<T>, T> implements Iterator<T>,
		Iterable<T> {

	private Connection connection = null;
	private ResultSet resultSet = null;

	private E protoType = null;

	private T nextObject = null;

	/**
	 * Whether the cursor was moved on to nextObject; after next() it stays on the row returned
	 * until hasNext() moves it on, so remove() deletes that row.
	 */
	private boolean prefetched = false;

	/**
	 * When this is false, the connection belongs to the caller, and neither close nor exhaustion
	 * closes it.
	 */
	private boolean closeConnection = true;

	/**
	 * Errors are kept here rather than thrown, since Iterator methods cannot throw SQLException;
	 * check errorsOccured after iterating.
	 */
	private SQLException sqle = null;

	public DBIterable(DBMain dbMain, PluginContext context, String query,
			boolean closeConnection, E protoType) {
		this(dbMain, context, query, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY, closeConnection, protoType);
	}

	public DBIterable(DBMain dbMain, PluginContext context, String query,
			int resultSetType, int resultSetConcurrency, boolean closeConnection,
			E protoType) {
		Connection localConnection;
		try {
			localConnection = dbMain.getConnection(context);

			initWithConnection(localConnection, query, resultSetType,
					resultSetConcurrency, closeConnection, protoType);
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			this.sqle = sqle;

			// On failure, the iterator is left empty; hasNext is false from the start.
			close();
		}
	}

	public DBIterable(Connection connection, String query,
			boolean closeConnection, E protoType) {
		this(connection, query, ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY, closeConnection, protoType);
	}

	public DBIterable(Connection connection, String query, int resultSetType,
			int resultSetConcurrency, boolean closeConnection, E protoType) {
		initWithConnection(connection, query, resultSetType,
				resultSetConcurrency, closeConnection, protoType);
	}

	public DBIterable(ResultSet resultSet, boolean closeConnection,
			E protoType) {
		initWithResultSet(resultSet, closeConnection, protoType);
	}

	private void initWithConnection(Connection connection, String query,
			int resultSetType, int resultSetConcurrency,
			boolean closeConnection, E protoType) {
		// Kept before the query runs, so close() can close a connection opened for it when the
		// query fails.
		this.connection = connection;
		this.closeConnection = closeConnection;
		try {
			ResultSet localResultSet = connection.createStatement(resultSetType,
					resultSetConcurrency).executeQuery(query);

			initWithResultSet(localResultSet, closeConnection, protoType);
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			this.sqle = sqle;

			close();
		}
	}

	private void initWithResultSet(ResultSet resultSet, boolean closeConnection,
			E protoType) {
		try {
			this.connection = resultSet.getStatement().getConnection();
			this.resultSet = resultSet;
			this.closeConnection = closeConnection;
			this.protoType = protoType;

			// The first element is fetched eagerly, so hasNext is known right away and an empty
			// result closes the connection at once.
			prepareNextObject();
			prefetched = true;
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			this.sqle = sqle;

			close();
		}
	}

	@Override
    public void finalize() {
		closeConnection();
	}

	/**
	 * Closes the result set with its statement and the connection to the database (if allowed).
	 */
	public synchronized void close() {
		if (resultSet != null) {
			try {
				resultSet.getStatement().close();
			} catch (SQLException sqle) {
				this.sqle = sqle;
			}
		}
		closeConnection();
		resultSet = null;
		nextObject = null;
		protoType = null;
	}

	public synchronized void closeConnection() {
		if (!closeConnection)
			return;

		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException sqle) {
				this.sqle = sqle;
			}
			connection = null;
		}
	}

	private void prepareNextObject() {
		try {
			nextObject = null;

			while (resultSet.next()) {
				T object = protoType.getObject(resultSet);

				// Null stands for the end of the iteration, so rows the prototype maps to null are
				// skipped instead of returned.
				if (object == null)
					continue;

				nextObject = object;

				break;
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			this.sqle = sqle;

			nextObject = null;
		}

		// Are there no results anymore? Then close the connection!
		if (nextObject == null)
			closeConnection();
	}

	public boolean errorsOccured() {
		return sqle != null;
	}

	public SQLException getException() {
		return sqle;
	}

	// Iterable
	public Iterator<T> iterator() {
		return this;
	}

	// Iterator
	public boolean hasNext() {
		if (!prefetched && resultSet != null) {
			prepareNextObject();
			prefetched = true;
		}
		return nextObject != null;
	}

	public T next() {
		if (!hasNext())
			throw new NoSuchElementException();

		T currentObject = nextObject;

		// The next row is fetched by the next hasNext(), so the cursor stays on currentObject.
		nextObject = null;
		prefetched = false;

		return currentObject;
	}

	public void remove() {
		try {
			// Only updatable result sets allow deleting a row, and only the row next() returned
			// last, while the cursor is still on it.
			if (resultSet.getConcurrency() != ResultSet.CONCUR_UPDATABLE)
				throw new UnsupportedOperationException();
			if (prefetched)
				throw new IllegalStateException("The cursor has moved past the row returned last.");

			resultSet.deleteRow();
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			this.sqle = sqle;
		}
	}

}

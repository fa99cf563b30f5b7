/*
 * Maps the current row of a result set to an object.
 */
package ch.ethz.dcg.spamato.db.utils;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface DBObject<E> {

	public E getObject(ResultSet resultSet) throws SQLException;
}

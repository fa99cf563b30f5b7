/*
 * Tests DBIterable on a table made in a DBMain database under a temporary folder. Inserts return
 * their generated keys; an updatable forward-only iterator deletes the row it returned last when
 * remove is called; a second pass over the table shows the rows left.
 */
package ch.ethz.dcg.spamato.db;

import static org.junit.Assert.*;

import ch.ethz.dcg.spamato.db.utils.DBIterable;
import ch.ethz.dcg.spamato.db.utils.DBObject;
import ch.ethz.dcg.spamato.db.utils.SQLUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBIterableTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Maps each row to its name column.
	 */
	private static final DBObject<String> NAMES = new DBObject<String>() {
		public String getObject(ResultSet resultSet) throws SQLException {
			return resultSet.getString("name");
		}
	};

	@Test
	public void removeDeletesTheRowReturnedLastAndInsertsGiveTheirKeys() throws Exception {
		DBMain dbMain = DBMain.getDBMain(tmp.getRoot());
		Connection connection = dbMain.getConnection("test");
		SQLUtils sql = new SQLUtils(connection);
		// The identity column gives every insert a generated key, so three inserts give three
		// keys.
		sql.execute("CREATE TABLE names (id INT GENERATED ALWAYS AS IDENTITY, name VARCHAR(20))");
		List<Object> keys = new ArrayList<Object>();
		for (String name : new String[] {"a", "b", "c"})
			keys.addAll(sql.submitUpdateReturningKeys("INSERT INTO names (name) VALUES (?)", name));
		assertEquals(3, keys.size());

		// The updatable concurrency is what lets remove delete through the result set.
		Iterator<String> names = new DBIterable<DBObject<String>, String>(connection, "SELECT name FROM names",
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE, false, NAMES);
		assertEquals("a", names.next());
		assertEquals("b", names.next());
		// Deletes "b", the row returned last; the iteration then goes on with "c".
		names.remove();
		assertEquals("c", names.next());
		assertFalse(names.hasNext());

		List<String> left = new ArrayList<String>();
		for (String name : new DBIterable<DBObject<String>, String>(connection, "SELECT name FROM names", true, NAMES))
			left.add(name);
		// Only a and c are left after the delete.
		assertEquals(List.of("a", "c"), left);
		dbMain.dispose();
	}
}

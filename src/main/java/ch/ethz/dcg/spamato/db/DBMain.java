/*
 * Manages a set of embedded Derby databases, each kept as a subdirectory of one home directory and
 * named by a plugin key or a plain name. Both constructors run initConfig before init, because
 * init reads the page settings from the configuration. init then points Derby at the home
 * directory and registers the driver. Callers open one connection per database name through
 * getConnection, and helpers build on it for table checks, updates and Java-serialized blobs.
 * dispose compresses every APP table once the configured number of days has passed, then shuts the
 * whole Derby system down.
 */
package ch.ethz.dcg.spamato.db;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.Disposable;
import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.plugin.config.MemoryConfiguration;
import ch.ethz.dcg.spamato.logging.LogFacility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.rowset.serial.SerialBlob;

public class DBMain implements Disposable {

	public enum ConfigTypes {
		/**
		 * Values are kept as strings in the configuration. The stored VERSION decides whether old
		 * settings are discarded. LAST_COMPRESS_DATE holds epoch milliseconds, and its default of
		 * 0 means the first dispose always compresses.
		 */
		VERSION("0.2"), LAST_COMPRESS_DATE("0"), COMPRESS_AFTER_DAYS("7"), DERBY_STORAGE_PAGECACHESIZE(
				"40"), DERBY_STORAGE_PAGESIZE("8192");

		private String defaultValue;

		ConfigTypes(String defaultValue) {
			this.defaultValue = defaultValue;
		}

		public String getDefaultValue() {
			return this.defaultValue;
		}
	}

	private final static String driver = "org.apache.derby.jdbc.EmbeddedDriver";

	/**
	 * The database name replaces %1$s, and create=true creates that database on first connect if
	 * it does not exist.
	 */
	private final static String connectionURL = "jdbc:derby:%1$s;create=true";

	private Logger logger = null;
	private PluginContext context = null;
	private Configuration config = null;

	public DBMain(PluginContext context, Configuration config) {
		this.context = context;
		this.config = config;
		initConfig();
		final File dbDirectory = context.getFile("dbs");
		init(dbDirectory);
	}

	/**
	 * This constructor leaves context null, and init passes that null context to getLogger.
	 */
	private DBMain(File dbDirectory) {
		this.config = new MemoryConfiguration();
		initConfig();

		init(dbDirectory);
	}

	public static DBMain getDBMain(File dbDirectory) {
		return new DBMain(dbDirectory);
	}

	private void initConfig() {
		// A stored version of "0.1", or none at all, against the default "0.2" clears every stored
		// key. The defaults are then applied and saved, so stale settings never mix with the new
		// ones.
		boolean forceNewDefaults = config.get(ConfigTypes.VERSION.name()) == null
				|| !config.get(ConfigTypes.VERSION.name()).equals(
						ConfigTypes.VERSION.getDefaultValue());

		if (forceNewDefaults) {
			config.clear();
		}

		// The defaults are registered on every start, so keys added to ConfigTypes get a value
		// even when the version matched and nothing was cleared.
		for (ConfigTypes type : ConfigTypes.values()) {
			config.setDefault(type.name(), type.getDefaultValue());
		}

		if (forceNewDefaults)
			config.save();
	}

	/**
	 * Just do this once on the db start
	 */
	protected void init(final File dbDirectory) {
		logger = LogFacility.getLogger(this.context);

		/*
		 * Set up database environment
		 */
		Properties p = System.getProperties();
		// Derby reads this property when the driver boots, so it must be set before the driver is
		// loaded. compressTables later reads the same property to find the databases.
		p.put("derby.system.home", dbDirectory.getAbsolutePath());
		// Set the page cache size
		// default: 40 pages
		// pages are 8K in size
		p.put("derby.storage.pageCacheSize", config
				.get(ConfigTypes.DERBY_STORAGE_PAGECACHESIZE.name()));
		// Set the page size
		p.put("derby.storage.pageSize", config
				.get(ConfigTypes.DERBY_STORAGE_PAGESIZE.name()));

		/*
		 * Load database driver
		 */
		try {
			// Creating an instance registers the embedded driver with DriverManager, also after an
			// earlier dispose shut Derby down in this JVM (loading the class alone registers it
			// only once). A failure is only logged, so the later getConnection calls are what fail.
			Class.forName(driver).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException roe) {
			LogFacility.logStackTrace(logger, Level.WARNING, roe);
		}
	}

	/**
	 * Compression runs first because it needs open connections, and the shutdown below ends all of
	 * them. A runtime exception from compressTables, such as an unparsable configured number,
	 * skips the shutdown.
	 */
	public void dispose() {
		try {
			compressTables();

			// The empty database name makes this shut down the whole Derby system rather than a
			// single database.
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		} catch (SQLException sqle) {
			// There is a SQLException thrown but that's no error.
			// So don't do anything with it.
		}

		System.gc();
		System.gc();
	}

	private void compressTables() {
		final Calendar compressDateLimit = Calendar.getInstance();
		// With 7 days on the 10th of a month, the limit is the 3rd. A last compression on the 1st
		// lies before it, so compression runs; one on the 5th does not.
		compressDateLimit.add(Calendar.DAY_OF_MONTH,
				-getCompressAfterDays());

		Calendar lastCompressDate = Calendar.getInstance();
		lastCompressDate.setTime(getLastCompressDate());

		// enough days left?
		if (compressDateLimit.after(lastCompressDate)) {
			logger.info("Compressing tables...");

			final File dbHome = new File(System
					.getProperty("derby.system.home"));

			// Every subdirectory of the Derby home is taken as a database name and opened with
			// create=true.
			for (final File file : dbHome.listFiles()) {
				if (file.isDirectory()) {
					// get list of all the tables in the APP schema
					try {
						Connection connection = getConnection(file.getName());
						try {
							DatabaseMetaData dbmd = connection.getMetaData();
							ResultSet resultSet = dbmd.getTables(null, "APP",
									null, null);
							while (resultSet.next()) {
								String tableName = resultSet
										.getString("TABLE_NAME");

								// Each table is caught on its own, so one failure does not stop
								// the remaining tables or databases.
								try {
									compressTable(connection, tableName);
								} catch (SQLException sqle) {
									LogFacility.logStackTrace(logger,
											Level.WARNING, sqle);
								}
							}
							resultSet.close();
						} catch (SQLException sqle) {
							LogFacility.logStackTrace(logger, Level.WARNING,
									sqle);
						}
						connection.close();
					} catch (SQLException sqle) {
						LogFacility.logStackTrace(logger, Level.WARNING, sqle);
					}
				}
			}

			logger.info("Finished compressing tables!");
			// set last compress date
			config.set(ConfigTypes.LAST_COMPRESS_DATE.name(), String
					.valueOf(System.currentTimeMillis()));
			config.save();
		} else {
			logger.info("Don't have to compress tables now.");
		}
	}

	public void compressTable(Connection connection, String tableName)
			throws SQLException {
		logger.info(String.format("Compressing table '%1$s'", tableName));

		// compress the table
		CallableStatement cs = connection
				.prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)");
		cs.setString(1, "APP");
		cs.setString(2, tableName);
		// A non-zero third argument selects Derby's sequential compression mode.
		cs.setShort(3, (short) 1);
		cs.execute();
		cs.close();
	}

	public Connection getConnection(String dbName) throws SQLException {
		return DriverManager.getConnection(String.format(connectionURL, dbName));
	}

	public Connection getConnection(PluginContext context) throws SQLException {
		return getConnection(context.getKey());
	}

	public boolean tableExists(Connection connection, String tableName)
			throws SQLException {
		// Check if the table exists
		final DatabaseMetaData dbmd = connection.getMetaData();
		// Unquoted identifiers are stored in upper case by Derby, so the name is upper-cased
		// first. Any schema and table type match, so the first row found means the table exists.
		ResultSet resultSet = dbmd.getTables(null, null, tableName
				.toUpperCase(), null);
		try {
			return resultSet.next();
		} finally {
			resultSet.close();
		}
	}

	public boolean tableExists(PluginContext context, String tableName)
			throws SQLException {
		Connection connection = getConnection(context.getKey());
		try {
			return tableExists(connection, tableName);
		} finally {
			connection.close();
		}
	}

	public boolean tableExists(String dbName, String tableName)
			throws SQLException {
		Connection connection = getConnection(dbName);
		try {
			return tableExists(connection, tableName);
		} finally {
			connection.close();
		}
	}

	public void executeUpdate(PluginContext context, String sql)
			throws SQLException {
		executeUpdate(context.getKey(), sql);
	}

	public void executeUpdate(String dbName, String sql) throws SQLException {
		Connection connection = getConnection(dbName);
		try {
			Statement statement = connection.createStatement();
			try {
				statement.executeUpdate(sql);
			} finally {
				statement.close();
			}
		} finally {
			connection.close();
		}
	}

	/**
	 * Parameters are bound 1-based in array order. Integer and String values get their typed
	 * setters and all others go through setObject, while a null array leaves the statement
	 * unbound.
	 */
	private PreparedStatement prepareStatement(Connection connection,
			String sql, Object... params) throws SQLException {
		final PreparedStatement stmt = connection.prepareStatement(sql);
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				Object object = params[i];
				if (object instanceof Integer) {
					stmt.setInt(i + 1, (Integer) object);
				} else if (object instanceof String) {
					stmt.setString(i + 1, (String) object);
				} else {
					stmt.setObject(i + 1, object);
				}
			}
		}
		return stmt;
	}

	public static void closeConnection(Connection connection) {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException sqle) {
			// Errors on close are ignored.
		}
	}

	/**
	 * writeObject fails with an IOException when the object graph is not serializable. Otherwise
	 * the bytes are wrapped in a SerialBlob and bound to the 1-based column.
	 */
	public static void setObject(PreparedStatement statement,
			int column, Object serializableObject) throws IOException,
			SQLException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);

		oos.writeObject(serializableObject);
		oos.close();

		SerialBlob blob = new SerialBlob(bos.toByteArray());

		statement.setBlob(column, blob);
	}

	public static Object getObject(ResultSet resultSet, String column,
			final ClassLoader classLoader) throws IOException,
			ClassNotFoundException, SQLException {
		Blob blob = resultSet.getBlob(column);

		// resolveClass is overridden so that classes are loaded through the given loader. This
		// lets objects whose classes the default loader cannot see be restored.
		ObjectInputStream ois = new ObjectInputStream(blob.getBinaryStream()) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws ClassNotFoundException {
				return classLoader.loadClass(desc.getName());
			}
		};

		return ois.readObject();
	}

	protected int getCompressAfterDays() {
		// A non-numeric configured value throws NumberFormatException here.
		return Integer.parseInt(config != null ? config.get(ConfigTypes.COMPRESS_AFTER_DAYS.name())
				: ConfigTypes.COMPRESS_AFTER_DAYS.getDefaultValue());
	}

	protected Date getLastCompressDate() {
		// Without a configuration the current time is returned, which makes compressTables skip
		// compression.
		long lastCompressDate = config != null ? Long.parseLong(config
				.get(ConfigTypes.LAST_COMPRESS_DATE.name())) : System
				.currentTimeMillis();
		return new Date(lastCompressDate);
	}
}

package ch.ethz.dcg.spamato.filter.nubay.bayes;

import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.spamato.db.DBMain;
import ch.ethz.dcg.spamato.db.utils.DBIterable;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.filter.bayesianato.bayes.Token;
import ch.ethz.dcg.spamato.filter.nubay.DBToken;
import ch.ethz.dcg.spamato.filter.nubay.MailEntry;
import ch.ethz.dcg.spamato.filter.nubay.NuBayConfig;
import ch.ethz.dcg.spamato.logging.LogFacility;
import ch.ethz.dcg.util.LazyHashMap;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The database stuff.
 * This class handles all the database queries.
 */
public class Brain {

	public static final String SQL_TOKEN_INSERT =
		"INSERT INTO tokens VALUES(?,?,?,?,?)";

	public static final String SQL_TOKEN_UPDATE =
		"UPDATE tokens SET ham=?, spam=?, probability=?, date=? WHERE name=?";

	public static final String SQL_TOKEN_SELECT =
		"SELECT * FROM tokens WHERE name=?";

	/**
	 * MAIL_COUNT_TOKEN is a compile-time constant, so this forward reference already sees its
	 * value. If it stopped being one, the query would be built with null. The counter row is left
	 * out of listings.
	 */
	public static final String SQL_TOKEN_SELECT_ALL =
		String.format("SELECT * FROM tokens WHERE name<>'%1$s' ORDER BY probability DESC", Brain.MAIL_COUNT_TOKEN);

	/**
	 * Like the plain listing, the search variants leave the mail-count row out.
	 */
	public static final String SQL_TOKEN_SELECT_ALL_SEARCH =
		String.format("SELECT * FROM tokens WHERE name LIKE ? AND name<>'%1$s' ORDER BY probability DESC", Brain.MAIL_COUNT_TOKEN);

	public static final String SQL_TOKEN_SELECT_ALL_COUNT =
		String.format("SELECT COUNT(*) AS number FROM tokens WHERE name<>'%1$s'", Brain.MAIL_COUNT_TOKEN);

	public static final String SQL_TOKEN_SELECT_ALL_COUNT_SEARCH =
		String.format("SELECT COUNT(*) AS number FROM tokens WHERE name LIKE ? AND name<>'%1$s'", Brain.MAIL_COUNT_TOKEN);

	/**
	 * The caller binds a negative day count, which puts the cutoff in the past: with 30 days, rows
	 * dated 30 or more days ago are deleted. The mail-count row is kept, so the learned-mail
	 * totals never decay.
	 */
	public static final String SQL_TOKEN_DELETE =
		String.format("DELETE FROM tokens WHERE date <= " +
			"{fn TIMESTAMPADD(SQL_TSI_DAY, ?, CURRENT_TIMESTAMP)} AND name<>'%1$s'", Brain.MAIL_COUNT_TOKEN);

	public static final String SQL_SEENMAILS_INSERT =
		"INSERT INTO seen_mails VALUES(?,?,?)";

	public static final String SQL_SEENMAILS_UPDATE =
		"UPDATE seen_mails SET spam=?, date=? WHERE id=?";

	public static final String SQL_SEENMAILS_SELECT =
		"SELECT * FROM seen_mails WHERE id=?";

	/**
	 * Same cutoff rule as token decay, driven by the mail decay days.
	 */
	public static final String SQL_SEENMAILS_DELETE =
		"DELETE FROM seen_mails WHERE date <= " +
			"{fn TIMESTAMPADD(SQL_TSI_DAY, ?, CURRENT_TIMESTAMP)}";

	/*
	 * This is the old data directory which will be used to import older Bayes-Data.
	 */
	private static final String OLD_DATA_DIR = "bayes_db";

	/*
	 * Here are some special "tokens" which will be used for
	 * internal stuff. For example to save the number of learned
	 * spam and ham mails.
	 */
	private static final String INTERNAL_TOKEN_PREFIX = "#spamatoxy" + "_internal#";
	/**
	 * The counter is an ordinary row in the tokens table. Its ham and spam columns hold the number
	 * of learned ham and spam mails, not token occurrences.
	 */
	private static final String MAIL_COUNT_TOKEN = INTERNAL_TOKEN_PREFIX + "mailcount";

	/*
	 * The token holding the mail counters, cached in-memory
	 */
	private NuBayToken mailCountToken;

	/*
	 * Our tokenizer to split the mails into tokens.
	 */
	private Tokenizer tokenizer;

	/*
	 * The logger instance
	 */
	private Logger logger;

	/*
	 * A read/write lock.
	 */
	private ReentrantReadWriteLock lock=new ReentrantReadWriteLock();

	/*
	 * Our plugin context.
	 */
	private PluginContext context;

	/*
	 * Our filter configuration.
	 */
	private NuBayConfig config;

	/*
	 * The DBMain instance.
	 */
	private DBMain dbMain;

	/**
	 * The constructor: here we create the logger and load our DB.
	 *
	 * @param context the plugin context
	 * @param config the filter configuration
	 * @param dbMain the database access
	 */
	public Brain(PluginContext context, NuBayConfig config, DBMain dbMain) {
		this.context = context;
		this.config = config;
		this.dbMain = dbMain;

		//create the logger first
		this.logger = LogFacility.getLogger(context);

		//create our tokenizer
		this.tokenizer = new Tokenizer(config);

		//initialize database access
		initDB();
	}

	/**
	 * Initializes NuBay and DB
	 */
	private void initDB() {
		//make sure the tokens table exists and create if it doesn't
		try {
			// Both tables are created together, and only when tokens is missing. getTokenNumber
			// ignores the counter row and also returns 0 on a query error, so the old-data import
			// runs in either case.
			if (!this.dbMain.tableExists(context, "tokens"))
				this.createTable();

			// if zero tokens in db, load old tokens
			if (getTokenNumber() == 0)
				this.importOldTokens();
		} catch (SQLException sqle) {
			// A failure here is only logged; the counter is still loaded or created below.
			LogFacility.logStackTrace(logger, Level.WARNING, sqle);
		}

		// generate the in-memory token
		mailCountToken = getToken(MAIL_COUNT_TOKEN);

		//add new mailCountToken if it did not exist yet
		if (mailCountToken == null) {
			// On first run the counter starts at zero ham and zero spam. It is inserted once here,
			// so later writes to it can use a plain update.
			mailCountToken = new NuBayToken(MAIL_COUNT_TOKEN);
			insertToken(mailCountToken);
		}
	}

	/**
	 * creates the tokens table
	 * @throws SQLException
	 */
	private void createTable() throws SQLException {
		logger.info("Creating " + context.getKey() + ".tokens table");
		StringBuilder query = new StringBuilder();

		//Now create the tokens table
		query.append("CREATE TABLE tokens (");
		query.append("name VARCHAR(255) NOT NULL,");
		query.append("ham INT NOT NULL,");
		query.append("spam INT NOT NULL,");
		query.append("probability DOUBLE NOT NULL,");
		query.append("date TIMESTAMP,");
		query.append("PRIMARY KEY (name)");
		query.append(")");
		this.dbMain.executeUpdate(context, query.toString());

		//add probability index
		this.dbMain.executeUpdate(context, "CREATE INDEX probability ON tokens (probability DESC)");
		// The date index serves the decay deletes in close().
		this.dbMain.executeUpdate(context, "CREATE INDEX tokens_date ON tokens (date)");

		logger.info("Creating " + context.getKey() + ".seen_mails table");
		query = new StringBuilder();

		//Now create the seen_mails table
		query.append("CREATE TABLE seen_mails (");
		query.append("id VARCHAR(255) NOT NULL,");
		query.append("spam INT NOT NULL,");
		query.append("date TIMESTAMP,");
		query.append("PRIMARY KEY (id)");
		query.append(")");
		this.dbMain.executeUpdate(context, query.toString());

		//add timestamp index
		this.dbMain.executeUpdate(context, "CREATE INDEX seenmails_date ON seen_mails (date)");
	}

	/**
	 * import old unserialized tokens from the old data directory
	 */
	private void importOldTokens() {
		//open old tokens
		File tokenFile = new File(this.context.getFile(OLD_DATA_DIR), "tokens_db.gz");
		LazyHashMap<String, Token> tokens =
			new LazyHashMap<String, Token>(tokenFile, getClass().getClassLoader());

		Connection dbcon = null;

		try {
			//let's import old tokens
			dbcon = this.dbMain.getConnection(context);
			PreparedStatement insertStmt = dbcon.prepareStatement(SQL_TOKEN_INSERT);
			// Decay window in milliseconds. The long literals keep the product from overflowing
			// int: 30 days gives 30 * 86,400,000 = 2,592,000,000 ms, which is already past the int
			// range.
			long decayedTime = this.config.getDecayTokenDays() * 24L * 60L * 60L * 1000L;
			int i = 0;

			//insert old tokens
			dbcon.setAutoCommit(false);

			// Auto-commit is off, so all imported rows are written by the single commit below.
			for (Map.Entry<String, Token> entry : tokens.entrySet()) {
				// Post-increment tests the old count, so progress is logged for the 1st, 1001st,
				// 2001st entry and so on.
				if (i++ % 1000 == 0)
					logger.info(String.format("Importing Token %1$d/%2$d", i, tokens.size()));

				// Tokens last seen longer ago than the decay window are not imported, matching
				// what close() deletes.
				Token oldToken = entry.getValue();

				//decay
				if (System.currentTimeMillis() - oldToken.getTimestamp() > decayedTime)
					continue;

				NuBayToken token = new NuBayToken(entry.getKey(), oldToken.getInHam(),
										   oldToken.getInSpam(), oldToken.getSpamProbability(),
										   oldToken.getTimestamp());
				//insert token
				this.insertToken(insertStmt, token);
			}

			//do commit
			dbcon.commit();
			// Auto-commit is restored before closeConnection runs.
			dbcon.setAutoCommit(true);
		} catch (SQLException sqle) {
			LogFacility.logStackTrace(logger, Level.WARNING, sqle);
		} finally {
			DBMain.closeConnection(dbcon);
		}

		//free the memory because we don't need it anymore
		tokens = null;
		System.gc();
		System.gc();
	}

	/**
	 * Clean up and remove decayed tokens and mails.
	 */
	public void close() {
		Connection dbcon = null;

		try {
			//get connection
			dbcon = this.dbMain.getConnection(context);

			//prepare statments
			PreparedStatement tokenDeleteStmt = dbcon.prepareStatement(SQL_TOKEN_DELETE);
			// Each decay setting is negated below so that TIMESTAMPADD moves the cutoff into the
			// past.
			PreparedStatement seenmailsDeleteStatement = dbcon.prepareStatement(SQL_SEENMAILS_DELETE);

			//delete tokens
			tokenDeleteStmt.setInt(1, -this.config.getDecayTokenDays());
			tokenDeleteStmt.executeUpdate();

			//delete seen mails
			seenmailsDeleteStatement.setInt(1, -this.config.getDecayMailDays());
			seenmailsDeleteStatement.executeUpdate();
		} catch (SQLException sqle) {
			LogFacility.logStackTrace(logger, Level.WARNING, sqle);
		} finally {
			DBMain.closeConnection(dbcon);
		}
	}

	/**
	 * insert a single token into the db (new connection)
	 * @param token
	 * @return true if we could insert the token
	 */
	public boolean insertToken(NuBayToken token) {
		Connection dbcon = null;
		boolean ok = false;

		try {
			dbcon = this.dbMain.getConnection(context);
			PreparedStatement insertStmt = dbcon.prepareStatement(SQL_TOKEN_INSERT);
			ok = insertToken(insertStmt, token);
		} catch (SQLException e) {
			LogFacility.logStackTrace(logger, Level.WARNING, e);
		} finally {
			DBMain.closeConnection(dbcon);
		}

		return ok;
	}

	/**
	 * insert a single token into the db
	 * @param insertStmt prepared statement
	 * @param token
	 * @return true if insert was ok
	 */
	public boolean insertToken(PreparedStatement insertStmt, NuBayToken token) {
		boolean ok = false;

		try {
			insertStmt.setString(1, token.getName());
			insertStmt.setInt(2, token.getHam());
			insertStmt.setInt(3, token.getSpam());
			insertStmt.setDouble(4, token.getSpamProbability());
			insertStmt.setTimestamp(5, new Timestamp(token.getTimestamp()));
			// True only when exactly one row was written. Any SQLException, including a duplicate
			// primary key, yields false with only an info-level log, which is why callers try the
			// update first.
			ok = (1 == insertStmt.executeUpdate());
		} catch (SQLException e) {
			//this is normal if we try to insert it and it's already there
			logger.info("Seems that the token already exists in the DB: " + token.getName());
		}

		return ok;
	}

	/**
	 * updates a single token
	 * @param updateStmt prepared statement
	 * @param token token to update
	 * @return true if the update was ok
	 */
	public boolean updateToken(PreparedStatement updateStmt, NuBayToken token) {
		boolean ok = false;

		try {
			//prepare statements
			updateStmt.setInt(1, token.getHam());
			updateStmt.setInt(2, token.getSpam());
			updateStmt.setDouble(3, token.getSpamProbability());
			updateStmt.setTimestamp(4, new Timestamp(token.getTimestamp()));
			// The name is bound last because it fills the WHERE clause. A token with no row gives
			// 0 updated rows, and so false.
			updateStmt.setString(5, token.getName());

			//update
			ok = (1 == updateStmt.executeUpdate());
		} catch (SQLException sqle) {
			LogFacility.logStackTrace(logger, Level.WARNING, sqle);
		}

		return ok;
	}

	/**
	 * updates multiple tokens, inserting those which don't exist yet
	 * @param insertStmt insert statement
	 * @param updateStmt update statement
	 * @param tokens tokens to update or insert
	 */
	public void updateTokens(PreparedStatement insertStmt, PreparedStatement updateStmt, NuBayToken[] tokens) {
		//update all tokens
		for (NuBayToken token : tokens)
			if (!updateToken(updateStmt, token))
				insertToken(insertStmt, token);
	}

	/**
	 * gets info about the token
	 * @param name the token
	 * @return the token entry
	 */
	public NuBayToken getToken(String name) {
		Connection dbcon = null;
		NuBayToken token = null;

		try {
			dbcon = this.dbMain.getConnection(context);
			PreparedStatement selectStmt = dbcon.prepareStatement(SQL_TOKEN_SELECT);
			token =  getToken(selectStmt, name);
		} catch (SQLException sqle) {
			LogFacility.logStackTrace(logger, Level.WARNING, sqle);
		} finally {
			DBMain.closeConnection(dbcon);
		}

		return token;
	}

	/**
	 * gets info about the token
	 * @param selectStmt the prepared statement to use
	 * @param name the token
	 * @return the token entry
	 */
	public NuBayToken getToken(PreparedStatement selectStmt, String name) {
		NuBayToken token = null;

		try {
			//execute select
			selectStmt.setString(1, name);
			// Null means either no row or a query error; callers cannot tell the two apart.
			ResultSet res = selectStmt.executeQuery();

			//could we get a result?
			if (res.next())
				token = DBToken.get(res);

			res.close();
		} catch (SQLException sqle) {
			LogFacility.logStackTrace(logger, Level.WARNING, sqle);
		}

		return token;
	}

	/**
	 * gets all tokens of a mail (new connection)
	 * @param mail the mail
	 * @param createNewTokens true if we should return non existing tokens
	 * @return array of tokens and numbers
	 */
	public NumberToken[] getTokens(Mail mail, boolean createNewTokens) {
		Connection dbcon = null;
		NumberToken[] tokens = null;

		try {
			//get connection
			dbcon = this.dbMain.getConnection(context);

			//prepare statement and get tokens
			PreparedStatement selectStmt = dbcon.prepareStatement(SQL_TOKEN_SELECT);
			tokens = getTokensFromMail(selectStmt, mail, createNewTokens);
		} catch (SQLException sqle) {
			LogFacility.logStackTrace(logger, Level.WARNING, sqle);
		} finally {
			DBMain.closeConnection(dbcon);
		}

		// Stays null if the connection or statement could not be obtained.
		return tokens;
	}

	/**
	 * gets all tokens in a single iterable
	 * @param searchToken search for token, % means wildcard
	 * @return iterable of tokens
	 */
	@SuppressWarnings("unchecked")
	public DBIterable<DBToken, NuBayToken> getAllTokens(String searchToken) {
		// A null or empty search lists every token except the counter, using DBIterable's own
		// connection. A failed search query gives null.
		DBIterable<DBToken, NuBayToken> entries = null;

		//create statement
		if (searchToken != null && !searchToken.equals("")) {
			Connection dbcon = null;

			try {
				//create dbcon connection
				dbcon = this.dbMain.getConnection(context);

				//prepare statement
				PreparedStatement selectStmt =
					dbcon.prepareStatement(SQL_TOKEN_SELECT_ALL_SEARCH);
				selectStmt.setString(1, searchToken);
				ResultSet result = selectStmt.executeQuery();

				//return result
				entries = new DBIterable<DBToken, NuBayToken>(result, true, new DBToken());
			} catch (SQLException sqle) {
				LogFacility.logStackTrace(logger, Level.WARNING, sqle);
			} finally {
				// On success the connection stays open because the returned iterable still reads
				// from its live ResultSet. It is closed here only if no iterable was built.
				if (entries == null)
					DBMain.closeConnection(dbcon);
			}
		} else
			//simply return all
			entries = new DBIterable<DBToken, NuBayToken>(dbMain, context, SQL_TOKEN_SELECT_ALL, true, new DBToken());

		return entries;
	}

	/**
	 * returns the number of tokens (except for the admin tokens)
	 * @return the number of tokens in the db, or 0
	 */
	public int getTokenNumber() {
		return getTokenNumber(null);
	}

	/**
	 * returns the number of tokens (which fit the searchToken)
	 * @param searchToken search for token, '%' means wildcard
	 * @return the number of tokens or wildcard, or 0
	 */
	public int getTokenNumber(String searchToken) {
		Connection dbcon = null;
		int number = 0;

		//create statement
		try {
			//create dbcon connection
			dbcon = this.dbMain.getConnection(context);

			//create query
			PreparedStatement selectStmt = null;
			// Same rule as getAllTokens: a null or empty search counts everything but the counter.
			if (searchToken != null && !searchToken.equals("")) {
				selectStmt = dbcon.prepareStatement(SQL_TOKEN_SELECT_ALL_COUNT_SEARCH);
				selectStmt.setString(1, searchToken);
			} else
				selectStmt = dbcon.prepareStatement(SQL_TOKEN_SELECT_ALL_COUNT);

			//execute
			ResultSet result = selectStmt.executeQuery();

			//return result
			if (result.next())
				number = result.getInt("number");
		} catch (SQLException sqle) {
			LogFacility.logStackTrace(logger, Level.WARNING, sqle);
		} finally {
			DBMain.closeConnection(dbcon);
		}

		// 0 covers both an empty table and a failed query.
		return number;
	}

	/**
	 * gets seen mail entry by id
	 * @param selectStmt prepared statement
	 * @param mailId the mail id
	 * @return the mail entry
	 */
	public MailEntry getMailEntry(PreparedStatement selectStmt, String mailId) {
		MailEntry mailEntry = null;

		try {
			//execute select
			selectStmt.setString(1, mailId);
			ResultSet res = selectStmt.executeQuery();

			//could we get a result?
			if (res.next()) {
				// spam is stored as INT; getBoolean reads any non-zero value as true.
				boolean spam = res.getBoolean("spam");
				long timestamp = res.getTimestamp("date").getTime();

				mailEntry = new MailEntry(mailId, spam, timestamp);
			}

			res.close();
		} catch (SQLException sqle) {
			LogFacility.logStackTrace(logger, Level.WARNING, sqle);
		}

		return mailEntry;
	}

	/**
	 * updates a single mail entry
	 * @param updateStmt prepared statement
	 * @param mailEntry mail entry
	 * @return true if the update was ok
	 */
	public boolean updateMailEntry(PreparedStatement updateStmt, MailEntry mailEntry) {
		boolean ok = false;

		try {
			updateStmt.setBoolean(1, mailEntry.isSpam());
			updateStmt.setTimestamp(2, new Timestamp(mailEntry.getTimestamp()));
			updateStmt.setString(3, mailEntry.getID());
			ok = (1 == updateStmt.executeUpdate());
		} catch (SQLException sqle) {
			LogFacility.logStackTrace(logger, Level.WARNING, sqle);
		}

		return ok;
	}

	/**
	 * inserts a single mail entry
	 * @param insertStmt prepared statement
	 * @param mailEntry mail entry
	 * @return true if the insert was ok
	 */
	public boolean insertMailEntry(PreparedStatement insertStmt, MailEntry mailEntry) {
		boolean ok = false;

		try {
			insertStmt.setString(1, mailEntry.getID());
			insertStmt.setBoolean(2, mailEntry.isSpam());
			insertStmt.setTimestamp(3, new Timestamp(mailEntry.getTimestamp()));
			ok = (1 == insertStmt.executeUpdate());
		} catch (SQLException sqle) {
			LogFacility.logStackTrace(logger, Level.WARNING, sqle);
		}

		return ok;
	}

	/**
	 * updates a single mail entry, or inserts it if it doesn't exist yet
	 * @param insertStmt insert statement
	 * @param updateStmt update statement
	 * @param mailEntry mail entry
	 */
	public void updateMailEntry(PreparedStatement insertStmt, PreparedStatement updateStmt, MailEntry mailEntry) {
		// Update first. An insert is tried only when no row matched or the update failed.
		if (!updateMailEntry(updateStmt, mailEntry))
			insertMailEntry(insertStmt, mailEntry);
	}

	/**
	 * gets all tokens in an array
	 * @param selectStmt the prepared statement to use
	 * @param mail the mail
	 * @param createNewTokens true if we should return non existing tokens
	 * @return array of tokens and numbers
	 */
	public NumberToken[] getTokensFromMail(PreparedStatement selectStmt, Mail mail, boolean createNewTokens) {
		//our hashtable to get all tokens
		HashMap<String, NumberToken> tokenHash = new HashMap<String, NumberToken>();
		NuBayToken token;
		NumberToken numberToken;
		String tokenStr;

		//read all tokens
		synchronized(tokenizer) {
			//init tokenizer
			tokenizer.reset(mail);

			//get tokens
			while (tokenizer.hasNext()) {
				//retrieve stored token
				tokenStr = tokenizer.next();

				//skip tokens which are too short or too long
				if (tokenStr.length() < config.getMinTokenSize()
					|| tokenStr.length() > config.getMaxTokenSize() )
					continue;

				// The tokenizer is shared and keeps per-mail state between reset and next, hence
				// the lock on it. Strings of exactly the minimum or maximum size pass the length
				// filter. Each distinct string is looked up in the database once; repeats only
				// raise its occurrence count.
				numberToken = tokenHash.get(tokenStr);

				//check if we have already seen this token
				if (numberToken != null) {
					numberToken.incNumber();
					continue;
				}

				//let's see if we find this token in the db
				token = getToken(selectStmt, tokenStr);

				//ok, token found in the db
				if (token != null) {
					// A found token is copied into a NumberToken whose occurrence count starts at
					// 1. Strings absent from the database are dropped unless createNewTokens asks
					// for fresh tokens with the default probability.
					tokenHash.put(tokenStr, new NumberToken(token));
					continue;
				}

				//ok, let's see if we want to use new tokens
				if (createNewTokens)
					tokenHash.put(tokenStr, new NumberToken(tokenStr));
			}
		}

		//every token in a number token
		NumberToken[] numberTokens = tokenHash.values().toArray(new NumberToken[]{});

		//sort tokens
		Arrays.sort(numberTokens, new Comparator<NumberToken>() {
			// Sorts descending by distance from 0.5, so the most decisive tokens come first. For
			// example, 0.99 (distance 0.49) sorts before 0.2 (0.3), which sorts before 0.5 (0).
			public int compare(NumberToken a, NumberToken b) {
				//sadly we have to sort by distance to 0.5
				double pA = Math.abs(0.5 - a.getSpamProbability());
				double pB = Math.abs(0.5 - b.getSpamProbability());

				if (pA < pB)
					return 1;
				else if (pA > pB)
					return -1;
				else
					return 0;
			}
		});

		//return tokens
		return numberTokens;
	}

	/**
	 * learns a mail
	 * @param mail the mail to learn
	 * @param spam is the mail spam ?
	 */
	public void learnMail(Mail mail, boolean spam) {
		Connection dbcon = null;

		lock.writeLock().lock();
		try {
			//get connection
			dbcon = this.dbMain.getConnection(context);

			//prepare all statements
			PreparedStatement selectTokenStmt = dbcon.prepareStatement(SQL_TOKEN_SELECT);
			PreparedStatement insertTokenStmt = dbcon.prepareStatement(SQL_TOKEN_INSERT);
			PreparedStatement updateTokenStmt = dbcon.prepareStatement(SQL_TOKEN_UPDATE);
			PreparedStatement selectMailStmt = dbcon.prepareStatement(SQL_SEENMAILS_SELECT);
			PreparedStatement insertMailStmt = dbcon.prepareStatement(SQL_SEENMAILS_INSERT);
			PreparedStatement updateMailStmt = dbcon.prepareStatement(SQL_SEENMAILS_UPDATE);

			//get mail identifier
			MailEntry mailEntry = getMailEntry(selectMailStmt, mail.getID());
			// If the mail was already learned with the other label, its earlier counts are moved:
			// the new class is incremented and the old one decremented. The same label again
			// returns without touching anything, not even the timestamp.
			boolean forget = false;

			//check if we have already learned this mail
			if (mailEntry != null) {
				//mail already seen as spam/ham ?
				if (mailEntry.isSpam() == spam)
					return;

				mailEntry.setSpam(spam);
				mailEntry.updateTimestamp();
				forget = true;
			} else
				mailEntry = new MailEntry(mail.getID(), spam);

			//get tokens and learn them
			NumberToken[] tokens = getTokensFromMail(selectTokenStmt, mail, true);

			//update all tokens
			for (NuBayToken token : tokens) {
				// The counts change first so that the probability is recomputed from them. Each
				// distinct token counts once per mail, however often it occurs.
				handleLearnToken(token, forget, spam);
				token.updateSpamProbability();
				token.updateTimestamp();
			}

			//update internal token
			handleLearnToken(mailCountToken, forget, spam);

			//write our changes
			updateTokens(insertTokenStmt, updateTokenStmt, tokens);
			// initDB inserted the counter row, so a plain update is used. Only its counts change;
			// its probability is never recomputed.
			updateToken(updateTokenStmt, mailCountToken);
			updateMailEntry(insertMailStmt, updateMailStmt, mailEntry);
		} catch (SQLException sqle) {
			LogFacility.logStackTrace(logger, Level.WARNING, sqle);
		} finally {
			DBMain.closeConnection(dbcon);
			lock.writeLock().unlock();
		}
	}

	/**
	 * Learns a single token
	 * @param token to learn
	 * @param forget if we should forget
	 * @param spam should we learn spam?
	 */
	private void handleLearnToken(NuBayToken token, boolean forget, boolean spam) {
		// Relearning with forget also takes one from the opposite count, and that decrement stops
		// at zero.
		if (spam) {
			token.incSpam();
			if (forget)
				token.decHam();
		} else {
			token.incHam();
			if (forget)
				token.decSpam();
		}
	}

	/**
	 * returns info about ready
	 * @return true if we have enough mails to use Bayesian
	 */
	public boolean isReady() {
		// Both classes must reach the minimum; a large spam count alone is not enough.
		return mailCountToken.getHam() >= this.config.getMinMessagesForReady()
			&& mailCountToken.getSpam() >= this.config.getMinMessagesForReady();
	}

	/**
	 * returns number of learned spam mails
	 * @return number of learned spam mails
	 */
	public int getSpamMailNumber() {
		return mailCountToken.getSpam();
	}

	/**
	 * returns number of learned ham mails
	 * @return number of learned ham mails
	 */
	public int getHamMailNumber() {
		return mailCountToken.getHam();
	}
}

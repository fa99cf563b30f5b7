package ch.ethz.dcg.spamato.stats.server;

import static org.junit.Assert.*;

import ch.ethz.dcg.plugin.PluginDirs;
import ch.ethz.dcg.spamato.base.KeywordFilter;
import ch.ethz.dcg.spamato.base.common.util.msg.Message;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.factory.common.main.Spamato;
import ch.ethz.dcg.spamato.factory.common.main.SpamatoFactory;
import ch.ethz.dcg.spamato.stats.common.CommonSettings;
import ch.ethz.dcg.spamato.stats.common.data.RevokeStatReport;
import ch.ethz.dcg.spamato.stats.common.msg.MessageConstants;
import ch.ethz.dcg.spamato.stats.common.xml.StatXMLObjectInputStream;
import ch.ethz.dcg.spamato.stats.common.xml.StatXMLObjectOutputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.earlgrey.EarlgreyServer;

/**
 * The statistics server as its own process on the database of stats.db.url (the one .ci/run
 * sets up), and the program sending it its results.
 */
public class StatServerTest {
	/**
	 * The system property stats.db.url overrides this default connection URL.
	 */
	private static final String DB = System.getProperty("stats.db.url",
			"jdbc:mysql://127.0.0.1:3306/statsdb?user=spamato&password=spamato&useSSL=false");
	/**
	 * Every table here is emptied before each test, so all counts in a test start from zero.
	 */
	private static final String[] TABLES = {"stat_reports", "decisions", "checks_decisions", "decisions_properties",
			"checks_decisions_properties", "filters", "filters_checks", "subfilters", "subfilters_checks", "filters_properties",
			"filters_checks_properties", "mails", "stats", "collaborative_results", "collaborative_infos"};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Connection db;
	private Process server;
	/**
	 * Every startServer call overwrites this field, so a test has to check it before starting a
	 * second server.
	 */
	private String welcome = "";
	private EarlgreyServer earlgrey;

	@Before
	public void start() throws Exception {
		db = DriverManager.getConnection(DB);
		for (String table : TABLES)
			db.createStatement().executeUpdate("DELETE FROM " + table);
		// Created with port 0 and asked for its port afterwards; startServer writes that port into
		// the server's config.
		earlgrey = new EarlgreyServer(0, tmp.newFolder("earlgrey"));
		earlgrey.start();
		server = startServer(DB, CommonSettings.PORT, "server");
	}

	/** Starts the server in a folder of its own, with the checker stand-ins as data/server. */
	private Process startServer(String database, int port, String folder) throws Exception {
		File dir = tmp.newFolder(folder);
		new File(dir, "data").mkdirs();
		// The link target is resolved against the working directory, so the tests must run from
		// the project root.
		Files.createSymbolicLink(new File(dir, "data/server").toPath(), new File("stubs/stub/checkers").getAbsoluteFile().toPath());
		PluginDirs.write(new File(dir, "stat.server.config"), "db.connection.string=" + database + "\nserver.port=" + port
				+ "\nearlgrey.server=127.0.0.1\nearlgrey.port=" + earlgrey.getPort() + "\n");
		// The server's working directory is its own folder, which is where it finds
		// stat.server.config and the data link.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), StatServer.class.getName()).directory(dir).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		// the welcome, between two lines of stars
		StringBuilder lines = new StringBuilder();
		int stars = 0;
		// readLine blocks, so startServer waits until the second line starting with "*****"
		// arrives or the output ends. Both star lines are kept in welcome.
		for (String line = out.readLine(); line != null && stars < 2; line = out.readLine()) {
			lines.append(line).append('\n');
			stars += (line.startsWith("*****") ? 1 : 0);
			if (stars == 2)
				break;
		}
		welcome = lines.toString();
		// Drains the rest of the server's output so the server never stalls on a full pipe.
		new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (Exception e) {
				// the server ended
			}
		}).start();
		return process;
	}

	@After
	public void stop() throws Exception {
		server.destroy();
		server.waitFor();
		earlgrey.stop();
		db.close();
	}

	/**
	 * Reads the first column of the first row, so the query must return at least one row. The test
	 * also uses it to read an id.
	 */
	private int count(String sql) throws Exception {
		ResultSet result = db.createStatement().executeQuery(sql);
		result.next();
		return result.getInt(1);
	}

	/** Waits (up to ten seconds) until the query counts at least the number given. */
	private int await(int expected, String sql) throws Exception {
		// Polls at most 100 times, 100 ms apart, and returns the last count. The count may still
		// be below expected, and assertEquals then reports it.
		for (int i = 0; i < 100 && count(sql) < expected; i++)
			Thread.sleep(100);
		return count(sql);
	}

	/**
	 * One message per connection; returns the type of the server's single reply, such as ERROR.
	 */
	private static String send(int port, Message message) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			StatXMLObjectOutputStream out = new StatXMLObjectOutputStream(socket.getOutputStream());
			out.writeObject(message);
			out.flush();
			return ((Message) new StatXMLObjectInputStream(socket.getInputStream()).readObject()).getType();
		}
	}

	private SpamatoFactory program() throws Exception {
		// The program reports to the local server and runs the viagra keyword filter with its
		// viagra_word sub-filter. The tests find the user's stats rows by MD5 of the mail address
		// set here.
		File profile = PluginDirs.profile(tmp.newFolder("profile"), 0);
		PluginDirs.write(new File(profile, "base/base.config"), "statistics.host=127.0.0.1\n");
		SpamatoFactory factory = new SpamatoFactory(profile.getPath(),
				PluginDirs.defaults(tmp.newFolder("defaults"), "base", "viagra=1.0=" + KeywordFilter.class.getName(), "viagra_word=1.0").getPath(),
				"s4t_0.99");
		factory.getInstance().setUserMailAddress("anna@example.org");
		return factory;
	}

	static Mail mail(String id, String body) {
		Mail mail = new Mail();
		mail.setID(id);
		mail.setBody(body);
		mail.setSourceCode("Subject: test\n\n" + body);
		return mail;
	}

	@Test
	public void theServerWelcomesWithItsHandlersAndGoesOnWithoutItsDatabase() throws Exception {
		// Splitting on the handler prefix gives one more piece than there are handler lines, so 8
		// pieces mean 7 handlers. welcome is the failure message.
		assertEquals(welcome, 7, welcome.split("  - ch.ethz.dcg.spamato.stats.server.process.handler.").length - 1);
		assertTrue(welcome, welcome.contains("Listening on Port: " + CommonSettings.PORT));

		// Points a second server, on the next port, at port 1 with a 2 s connect timeout. The
		// server is expected to start anyway and answer each request with ERROR.
		Process broken = startServer("jdbc:mysql://127.0.0.1:1/none?connectTimeout=2000", CommonSettings.PORT + 1, "broken");
		try {
			Message revoke = new Message(MessageConstants.Client.REVOKE_RESULT);
			revoke.setData(new RevokeStatReport("anna@example.org", "s4t_0.99", "m1"));
			assertEquals(MessageConstants.Server.ERROR, send(CommonSettings.PORT + 1, revoke));
			// The second request shows that the server still answers after the first failure.
			assertEquals(MessageConstants.Server.ERROR, send(CommonSettings.PORT + 1, revoke));
			String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "broken/stat.server.error.log").toPath()));
			assertTrue(log, log.contains("Communications link failure"));
		} finally {
			broken.destroy();
			broken.waitFor();
		}
	}

	@Test
	public void aCheckIsLoggedByEachHandlerUnderOneStatIdAndAMalformedMessageNowhere() throws Exception {
		SpamatoFactory factory = program();
		try {
			// a plugin not loaded has no version for the sub-filter of its key
			factory.getContainer().getHandler("viagra_word").unload();
			assertTrue(factory.getInstance().requestMessage(mail("m1", "cheap viagra")));
			// Waits for the user's type 1 stat before dispose, so the check result has reached the
			// server.
			assertEquals(1, await(1, "SELECT COUNT(*) FROM stats WHERE type=1 AND user_id=MD5('anna@example.org')"));
		} finally {
			factory.dispose(false);
		}
		int statID = count("SELECT id FROM stat_reports WHERE type='check_result'");
		String check = "=" + statID;
		// One check id links the rows in every handler's table. The check has two decisions, and
		// each other table holds one row for it.
		assertEquals(2, await(2, "SELECT COUNT(*) FROM checks_decisions WHERE check_id" + check));
		assertEquals(1, await(1, "SELECT COUNT(*) FROM checks_decisions_properties WHERE check_id" + check));
		assertEquals(1, await(1, "SELECT COUNT(*) FROM filters_checks WHERE check_id" + check));
		assertEquals(1, await(1, "SELECT COUNT(*) FROM subfilters_checks s JOIN filters_checks f ON s.filter_check_id=f.id WHERE f.check_id" + check));
		assertEquals(1, count("SELECT COUNT(*) FROM subfilters WHERE name='viagra_word'"));
		assertEquals(1, await(1, "SELECT COUNT(*) FROM filters_checks_properties WHERE check_id" + check));

		// A CHECK_RESULT that carries a revoke report is rejected with ERROR and adds no row to
		// stat_reports.
		Message wrong = new Message(MessageConstants.Client.CHECK_RESULT);
		wrong.setData(new RevokeStatReport("anna@example.org", "s4t_0.99", "m2"));
		assertEquals(MessageConstants.Server.ERROR, send(CommonSettings.PORT, wrong));
		assertEquals(1, count("SELECT COUNT(*) FROM stat_reports"));
	}

	@Test
	public void aReportIsLoggedAndItsMailCheckedByTheCollaborativeCheckersAndARevokeIsLogged() throws Exception {
		// Two other users vote for the URL beforehand, so Earlgrey already knows it at the first
		// report.
		earlgrey.addVote("b@example.net", "http://www.pills.example/", true);
		earlgrey.addVote("c@example.net", "http://www.pills.example/", true);
		SpamatoFactory factory = program();
		Spamato spamato = factory.getInstance();
		try {
			spamato.reportMessage(mail("m1", "buy at http://www.pills.example/"));
			spamato.reportMessage(mail("m2", "buy at http://www.pills.example/"));
			spamato.revokeMessage(mail("m3", "hello"));
			// The revoke is sent last, so its type 3 stat shows that all three messages have
			// arrived.
			assertEquals(1, await(1, "SELECT COUNT(*) FROM stats WHERE type=3 AND user_id=MD5('anna@example.org')"));
		} finally {
			factory.dispose(false);
		}
		assertEquals(2, await(2, "SELECT COUNT(*) FROM mails WHERE revoked=0 AND mail LIKE '%pills%'"));
		assertEquals(1, count("SELECT COUNT(*) FROM mails WHERE revoked=1 AND mail_id='m3'"));
		// The user's type 2 stat counts the two reports.
		assertEquals(2, count("SELECT value FROM stats WHERE type=2 AND user_id=MD5('anna@example.org')"));

		// the ten checker results of both reports: the checkers that keep the mails they saw know
		// the second of the same mail, the Earlgrey network knows its URL from the start
		assertEquals(20, await(20, "SELECT COUNT(*) FROM collaborative_results"));
		// Each of these filters flags only one of the two identical reports, while filter 2 flags
		// both.
		for (int filter : new int[] {1, 3, 7, 8})
			assertEquals("filter " + filter, 1, count("SELECT SUM(result) FROM collaborative_results WHERE filter_id=" + filter));
		assertEquals(2, count("SELECT SUM(result) FROM collaborative_results WHERE filter_id=2"));
	}
}

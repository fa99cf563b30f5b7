/*
 * Tests the Earlgrey filter against a stub server that listens on a port it picks itself and
 * writes each mail it sends into a temporary folder. Setup starts the server before the factory,
 * because the profile config written in start(name) needs the server's port, and teardown disposes
 * the factory before stopping the server. Registration is driven the way a user would drive it:
 * the test sets the mail address, reads the newest mail the server wrote and feeds it back through
 * requestMessage. The REGISTRATION_STATE written to the profile config is checked after each step.
 */
package ch.ethz.dcg.spamato.filter.earlgrey;

import static org.junit.Assert.*;

import ch.ethz.dcg.plugin.PluginDirs;
import ch.ethz.dcg.spamato.base.common.filter.FilterResult;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.factory.common.main.SpamatoFactory;
import ch.ethz.dcg.spamato.filter.earlgrey.client.EarlgreyClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.earlgrey.EarlgreyServer;

public class EarlgreyTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private EarlgreyServer server;
	private File defaults;
	private File mails;
	private SpamatoFactory factory;

	@Before
	public void start() throws Exception {
		mails = tmp.newFolder("mails");
		// Port 0 lets the stub pick a free port, which start(name) later reads with getPort().
		server = new EarlgreyServer(0, mails);
		server.start();
		// One defaults folder is shared by every profile that start(name) builds in a test,
		// including the second profile that stands for a second machine.
		defaults = PluginDirs.defaults(tmp.newFolder("defaults"), "base", "webconfig", "activity", "url", "filters.earlgrey");
		factory = start("profile");
	}

	private SpamatoFactory start(String name) throws Exception {
		// Each profile name gets its own folder under the temporary root, so a new name starts
		// with an empty config and an old name finds its earlier state.
		File profile = PluginDirs.profile(new File(tmp.getRoot(), name), 0);
		File config = new File(profile, "filters/earlgrey/earlgrey.config");
		// The config is written only when it is missing, so restarting an existing profile keeps
		// its registration state and any VERSION edited in between.
		if (!config.exists())
			PluginDirs.write(config, "VERSION=0.99\nSERVER=127.0.0.1\nPORT=" + server.getPort() + "\n");
		return new SpamatoFactory(profile.getPath(), defaults.getPath(), "client");
	}

	@After
	public void stop() throws Exception {
		factory.dispose(false);
		server.stop();
	}

	/**
	 * The body also serves as the mail ID, so mails with different bodies get different IDs.
	 */
	static Mail mail(String body) {
		Mail mail = new Mail();
		mail.setID(body);
		mail.setBody(body);
		return mail;
	}

	/** The newest mail the server wrote, as the mail client would hand it on. */
	private Mail receivedMail() throws Exception {
		// The last name in sorted order is taken as the newest mail. An empty folder makes the
		// index -1 and throws.
		File[] files = mails.listFiles();
		java.util.Arrays.sort(files);
		String source = new String(Files.readAllBytes(files[files.length - 1].toPath()), "UTF-8");
		// The body starts after the first blank line. If there is no blank line, indexOf gives -1
		// and the substring starts at index 1.
		return mail(source.substring(source.indexOf("\n\n") + 2));
	}

	private EarlgreyClient earlgrey() {
		return (EarlgreyClient) factory.getContainer().get("filters.earlgrey");
	}

	private String state(String profile) throws Exception {
		Properties config = new Properties();
		config.load(new FileInputStream(new File(tmp.getRoot(), profile + "/filters/earlgrey/earlgrey.config")));
		// Returns null when the profile config has no REGISTRATION_STATE entry.
		return config.getProperty("REGISTRATION_STATE");
	}

	/**
	 * After the address is set, the state must be "2". The challenge mail fed back must not be
	 * judged spam and must move the state to "4".
	 */
	private void register(String address) throws Exception {
		factory.getInstance().setUserMailAddress(address);
		assertEquals("2", state("profile"));
		assertFalse(factory.getInstance().requestMessage(receivedMail()));
		assertEquals("4", state("profile"));
	}

	@Test
	public void urlsReportedByTrustedUsersAreSpamAndRevokedOnesHam() throws Exception {
		// A mail without links gives the filter nothing to look up, so its result is UNKNOWN.
		assertEquals(FilterResult.ResultType.UNKNOWN, earlgrey().checkMail(mail("no links"), true).getType());
		// Two different voters report the same URL, which is enough for requestMessage to treat
		// the mail as spam.
		server.addVote("b@example.net", "http://www.reported.example/a", true);
		server.addVote("c@example.net", "http://www.reported.example/a", true);
		assertTrue(factory.getInstance().requestMessage(mail("see http://www.reported.example/a")));
		// The same two votes with false give a result of 0.0 of type REGULAR.
		server.addVote("b@example.net", "http://www.revoked.example/a", false);
		server.addVote("c@example.net", "http://www.revoked.example/a", false);
		FilterResult revoked = earlgrey().checkMail(mail("see http://www.revoked.example/a"), true);
		assertEquals(0.0, revoked.getResult(), 0);
		assertEquals(FilterResult.ResultType.REGULAR, revoked.getType());

		// With the stub stopped, a lookup yields an ERROR result whose comment starts with the
		// fixed text.
		server.stop();
		FilterResult unreachable = earlgrey().checkMail(mail("see http://www.unseen.example/"), true);
		assertEquals(FilterResult.ResultType.ERROR, unreachable.getType());
		assertTrue(unreachable.getComment().startsWith("Earlgrey server could not be contacted"));
	}

	@Test
	public void aRegistrationIsFinishedByTheChallengeMailAndAnotherMachineByTheKeyMail() throws Exception {
		register("anna@example.org");

		// the same user on a second machine: asked whether to enable the account there, the
		// user answers yes on the console, and the key mail finishes it
		factory.dispose(false);
		factory = start("second");
		// The console answer "y" is supplied through System.in, and the real stream is restored in
		// finally so later code reads the usual input.
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream("y\n".getBytes()));
		try {
			factory.getInstance().setUserMailAddress("anna@example.org");
		} finally {
			System.setIn(in);
		}
		// Enabling the account on another profile leaves state "8". The key mail turns it into "4"
		// and removes the temporary key file.
		assertEquals("8", state("second"));
		assertFalse(factory.getInstance().requestMessage(receivedMail()));
		assertEquals("4", state("second"));
		assertFalse(new File(tmp.getRoot(), "second/filters/earlgrey/rsa.key.tmp").exists());
		// An empty URL list still gets a non-null answer from the requester once the key mail has
		// been processed.
		assertNotNull(earlgrey().getRequester().reportMail(new Vector<URL>()));

		// settings of another version are reset, but the user stays registered
		factory.dispose(false);
		File config = new File(tmp.getRoot(), "profile/filters/earlgrey/earlgrey.config");
		// Only the VERSION value is changed. Because start(name) does not overwrite an existing
		// config, the restart sees version 0.98.
		PluginDirs.write(config, new String(Files.readAllBytes(config.toPath()), "UTF-8").replace("VERSION=0.99", "VERSION=0.98"));
		factory = start("profile");
		assertEquals("4", state("profile"));
		assertTrue(new String(Files.readAllBytes(config.toPath()), "UTF-8").contains("USER=anna@example.org"));
	}

	@Test
	public void aWrongChallengeIsNoCompletedRegistration() throws Exception {
		factory.getInstance().setUserMailAddress("anna@example.org");
		PrintStream out = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		System.setOut(new PrintStream(shown));
		try {
			factory.getInstance().requestMessage(mail("-----BEGIN Challenge-----\nwrong\n-----END Challenge-----"));
		} finally {
			System.setOut(out);
		}
		assertEquals("2", state("profile"));
		assertFalse(shown.toString(), shown.toString().contains("Registration Complete"));
	}

	@Test
	public void reportsRevokesAndAutomaticReportsChangeTheTrustListWhichSurvivesARestart() throws Exception {
		register("anna@example.org");
		// Voters b and c disagree on x, d votes false on y, and b and e both report z. Report,
		// revoke and request below then act on x, y and z.
		server.addVote("b@example.net", "http://www.x.example/", true);
		server.addVote("c@example.net", "http://www.x.example/", false);
		server.addVote("d@example.net", "http://www.y.example/", false);
		server.addVote("b@example.net", "http://www.z.example/", true);
		server.addVote("e@example.net", "http://www.z.example/", true);
		factory.getInstance().reportMessage(mail("see http://www.x.example/"));
		factory.getInstance().revokeMessage(mail("see http://www.y.example/"));
		assertTrue(factory.getInstance().requestMessage(mail("see http://www.z.example/")));
		factory.dispose(false);

		Properties trust = new Properties();
		trust.load(new FileInputStream(new File(tmp.getRoot(), "profile/filters/earlgrey/trust.lst")));
		// The trust list holds one entry per voter seen, four here. The first comma-separated
		// field of each value is compared with 100.
		assertEquals(4, trust.size());
		int raised = 0, lowered = 0;
		for (Object value : trust.values()) {
			int voterTrust = Integer.parseInt(((String) value).split(",")[0]);
			raised += (voterTrust > 100 ? 1 : 0);
			lowered += (voterTrust < 100 ? 1 : 0);
		}
		assertEquals(3, raised);
		assertEquals(1, lowered);

		factory = start("profile");
		Vector<URL> z = new Vector<URL>();
		z.add(new URL("http://www.z.example/"));
		// After the restart, the report count for z is read from the reloaded lists.
		assertEquals(3, earlgrey().getRequester().checkMail(z).getNrOfReports());
		factory.dispose(false);
		Properties again = new Properties();
		again.load(new FileInputStream(new File(tmp.getRoot(), "profile/filters/earlgrey/trust.lst")));
		// The lists written at the two disposals must be equal, so loading and saving them again
		// changes nothing.
		assertEquals(trust, again);
		// A live factory is restarted for the @After method to dispose.
		factory = start("profile");
	}
}

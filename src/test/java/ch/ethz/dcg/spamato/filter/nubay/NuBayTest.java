/*
 * Tests the NuBay Bayesian filter by teaching it through the factory's report and request calls.
 * The factory is then restarted on the same profile to show that the learned counts are kept,
 * before scores, sub-filter results and revoking are checked. The profile config sets
 * MIN_MESSAGES_FOR_READY to 5 and MIN_TOKENS_FOR_DECISION to 3, so six short mails per class are
 * enough. Other tests cover table compression when the database is disposed, and the class's main
 * method run in a child JVM. Each test disposes its own factories.
 */
package ch.ethz.dcg.spamato.filter.nubay;

import static org.junit.Assert.*;

import ch.ethz.dcg.plugin.PluginDirs;
import ch.ethz.dcg.spamato.base.common.filter.FilterResult;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.factory.common.main.SpamatoFactory;
import ch.ethz.dcg.spamato.filter.bayesianato.bayes.Token;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NuBayTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Spam and ham that use the same few words again and again, each mail with one word of its own. */
	private static final String[] SPAM = new String[6];
	private static final String[] HAM = new String[6];
	static {
		String[] own = {"alpha", "bravo", "charlie", "delta", "echo", "foxtrot"};
		// Every spam and ham mail ends in its own word, for example SPAM[0] in "alpha", so that
		// each mail also adds one token seen only once.
		for (int i = 0; i < 6; i++) {
			SPAM[i] = "cheap viagra pills, casino money online! " + own[i];
			HAM[i] = "the project meeting notes and the report agenda " + own[i];
		}
	}

	static Mail mail(String id, String body) {
		Mail mail = new Mail();
		mail.setID(id);
		mail.setBody(body);
		return mail;
	}

	private File profile() throws Exception {
		File profile = PluginDirs.profile(new File(tmp.getRoot(), "profile"), 0);
		// The config is rewritten before each test's first start, so the thresholds are always in
		// place.
		PluginDirs.write(new File(profile, "filters/nubay/nubay.config"), "VERSION=0.1\nMIN_MESSAGES_FOR_READY=5\nMIN_TOKENS_FOR_DECISION=3\n");
		return profile;
	}

	private SpamatoFactory start(File profile) throws Exception {
		File defaults = new File(tmp.getRoot(), "defaults");
		// The defaults folder is built once and reused when the same profile is restarted.
		if (!defaults.exists())
			PluginDirs.defaults(defaults, "base", "db", "filters.nubay");
		return new SpamatoFactory(profile.getPath(), defaults.getPath(), "c");
	}

	private static NuBay nuBay(SpamatoFactory factory) {
		return (NuBay) factory.getContainer().get("filters.nubay");
	}

	@Test
	public void reportedSpamAndCheckedHamAreLearnedAcrossARestartAndARevokeUnlearns() throws Exception {
		File profile = profile();
		SpamatoFactory factory = start(profile);
		// An untrained filter gives UNKNOWN.
		assertEquals(FilterResult.ResultType.UNKNOWN, nuBay(factory).checkMail(mail("n", SPAM[0]), true).getType());
		for (int i = 0; i < SPAM.length; i++) {
			factory.getInstance().reportMessage(mail("spam" + i, SPAM[i]));
			// Each ham mail that is requested and not judged spam is learned as ham; the count of
			// 6 after the restart shows this.
			assertFalse(factory.getInstance().requestMessage(mail("ham" + i, HAM[i])));
		}
		factory.dispose(false);

		factory = start(profile);
		NuBay nuBay = nuBay(factory);
		assertEquals(6, nuBay.getBrain().getSpamMailNumber());
		assertEquals(6, nuBay.getBrain().getHamMailNumber());
		// Counting with the pattern "%" gives the same number as the plain count, and listing with
		// it yields that many tokens.
		assertEquals(nuBay.getBrain().getTokenNumber(), nuBay.getBrain().getTokenNumber("%"));
		int listed = 0;
		for (Object token : nuBay.getBrain().getAllTokens("%"))
			listed++;
		assertEquals(nuBay.getBrain().getTokenNumber(), listed);
		FilterResult spam = nuBay.checkMail(mail("new1", "casino money online, cheap pills for you"), true);
		assertTrue(spam.isSpam());
		// The combined spam result has three sub-results, and each must be spam on its own.
		assertEquals(3, spam.getSubFilterResults().size());
		for (FilterResult sub : spam.getSubFilterResults())
			assertTrue(sub.getID(), sub.isSpam());
		FilterResult ham = nuBay.checkMail(mail("new2", "notes of the project meeting, the report and agenda"), true);
		assertEquals(FilterResult.ResultType.REGULAR, ham.getType());
		assertFalse(ham.isSpam());

		// Revoking one reported mail moves it from spam to ham, so after the restart the counts go
		// from 6/6 to 5/7.
		factory.getInstance().revokeMessage(mail("spam0", SPAM[0]));
		factory.dispose(false);
		factory = start(profile);
		assertEquals(5, nuBay(factory).getBrain().getSpamMailNumber());
		assertEquals(7, nuBay(factory).getBrain().getHamMailNumber());
		factory.dispose(false);
	}

	@Test
	public void aLongMailOfManySpammyTokensGetsAFisherScore() throws Exception {
		// The 400 distinct tokens offer0 to offer399 appear in every trained spam mail and in no
		// ham mail.
		StringBuilder words = new StringBuilder();
		for (int i = 0; i < 400; i++)
			words.append("offer").append(i).append(' ');
		File profile = profile();
		SpamatoFactory factory = start(profile);
		for (int i = 0; i < 5; i++) {
			factory.getInstance().reportMessage(mail("spam" + i, words + SPAM[i]));
			factory.getInstance().requestMessage(mail("ham" + i, HAM[i]));
		}
		factory.dispose(false);

		factory = start(profile);
		FilterResult fisher = null;
		// The sub-result whose ID ends in "_fr" is taken. If none matches, fisher stays null and
		// the next line throws.
		for (FilterResult sub : nuBay(factory).checkMail(mail("long", words.toString()), true).getSubFilterResults())
			if (sub.getID().endsWith("_fr"))
				fisher = sub;
		assertEquals(FilterResult.ResultType.REGULAR, fisher.getType());
		assertEquals(1.0d, fisher.getResult(), 0.01d);
		factory.dispose(false);
	}

	@Test
	public void disposingTheDatabaseCompressesTheTablesWhenTheyAreDue() throws Exception {
		File profile = profile();
		// The first disposal of a fresh database compresses the tables, records LAST_COMPRESS_DATE
		// and logs it. An immediate second start and disposal logs that no compression is due.
		start(profile).dispose(false);
		Properties dbConfig = new Properties();
		dbConfig.load(new FileInputStream(new File(profile, "db/db.config")));
		long compressed = Long.parseLong(dbConfig.getProperty("LAST_COMPRESS_DATE"));
		assertTrue(compressed > 0);
		assertTrue(new String(Files.readAllBytes(new File(profile, "error_log.txt").toPath())).contains("Compressing table 'TOKENS'"));

		start(profile).dispose(false);
		String log = new String(Files.readAllBytes(new File(profile, "error_log.txt").toPath()));
		assertTrue(log, log.contains("Don't have to compress tables now."));
	}

	@Test
	public void theManualRunPrintsTheTokensOfItsSampleMailThatItsOldTokenFileHolds() throws Exception {
		// the manual run's fixed paths, below its working directory: its plugin dir, with an old
		// token file to import
		File dir = tmp.newFolder("manual");
		// The child's working directory is dir, so this relative-looking name, used as given, ends
		// up below the temporary folder.
		File pluginDir = new File(dir, "c:\\documents and settings\\anna\\.spamato4thunderbird\\filters\\bayesianato");
		new File(pluginDir, "bayes_db").mkdirs();
		HashMap<String, Token> oldTokens = new HashMap<String, Token>();
		// The printed "ham=7, spam=0, pSpam=0.01" shows that the constructor takes ham count, spam
		// count, probability and time in that order.
		oldTokens.put("anna", new Token(7, 0, 0.01, System.currentTimeMillis()));
		oldTokens.put("viagra", new Token(0, 9, 0.99, System.currentTimeMillis()));
		// The old token file is a gzip stream holding one serialized HashMap from token text to
		// Token.
		ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(new File(pluginDir, "bayes_db/tokens_db.gz"))));
		out.writeObject(oldTokens);
		out.close();

		// A second JVM from the same java.home with the same class path runs NuBay's main method.
		// With stderr merged into stdout, one stream carries all of its output.
		Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), NuBay.class.getName()).directory(dir).redirectErrorStream(true).start();
		// The output is read fully before waitFor, so the child cannot block on a full pipe.
		String output = new String(run.getInputStream().readAllBytes());
		assertEquals(output, 0, run.waitFor());
		assertTrue(output, output.contains("[[name=anna, time="));
		assertTrue(output, output.contains("ham=7, spam=0, pSpam=0.01] -- number: 2]"));
		// Only the token that the sample mail contains is printed; the other imported token must
		// not appear.
		assertFalse(output, output.contains("viagra"));
	}
}

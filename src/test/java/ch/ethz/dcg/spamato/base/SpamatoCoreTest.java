/*
 * Tests the core check flow of Spamato on defaults that hold the built base plugin, two
 * KeywordFilter plugins named viagra and casino, and a ConfigMailChecker under the key config.
 * Each test gets a fresh factory for client "client-7"; restart disposes it and builds a new one
 * on the same profile and defaults, so the tests can check what persists: short statistics, the
 * user mail address and which filters are enabled. Mails are built in memory with an id, subject
 * and body only.
 */
package ch.ethz.dcg.spamato.base;

import static org.junit.Assert.*;

import ch.ethz.dcg.plugin.PluginDirs;
import ch.ethz.dcg.spamato.base.common.filter.FilterResult;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.factory.common.main.Spamato;
import ch.ethz.dcg.spamato.factory.common.main.SpamatoFactory;
import ch.ethz.dcg.spamato.factory.common.stats.ShortStatResult;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpamatoCoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File defaults;
	private File profile;
	private SpamatoFactory factory;

	@Before
	public void start() throws Exception {
		// Each plugin.xml names the plugin by its key, and a KeywordFilter looks for its own name
		// in the body, so viagra flags bodies holding "viagra".
		defaults = PluginDirs.defaults(tmp.newFolder("defaults"), "base", "viagra=1.0=" + KeywordFilter.class.getName(),
				"casino=1.0=" + KeywordFilter.class.getName(), "config=1.0=" + ConfigMailChecker.class.getName());
		profile = PluginDirs.profile(new File(tmp.getRoot(), "profile"), 0);
		factory = new SpamatoFactory(profile.getPath(), defaults.getPath(), "client-7");
	}

	@After
	public void stop() {
		factory.dispose(false);
	}

	/**
	 * Disposing before the new factory is built matters here: the persisted state is read back
	 * from the profile the old one used.
	 */
	private void restart() {
		factory.dispose(false);
		factory = new SpamatoFactory(profile.getPath(), defaults.getPath(), "client-7");
	}

	static Mail mail(String id, String subject, String body) {
		Mail mail = new Mail();
		mail.setID(id);
		mail.setSubject(subject);
		mail.setBody(body);
		return mail;
	}

	/**
	 * The container gives the plugin instance; the cast reaches the list of calls it was told of.
	 */
	private KeywordFilter filter(String key) {
		return (KeywordFilter) factory.getContainer().get(key);
	}

	@Test
	public void checksAskTheFiltersAndAVetoEndsTheCheck() {
		Spamato spamato = factory.getInstance();
		assertFalse(spamato.requestMessage(mail("1", "hi", "see you")));
		assertTrue(spamato.requestMessage(mail("2", "offer", "cheap viagra")));
		assertTrue(spamato.rerequestMessage(mail("2", "offer", "cheap viagra")));
		// The first check of each mail is logged as "check" and a recheck as "recheck".
		assertEquals(Arrays.asList("check 1", "check 2", "recheck 2"), filter("viagra").told);

		// the config mail would be spam, but the pre-checker consumes it
		assertFalse(spamato.requestMessage(mail("3", "config", "viagra")));
		// The count stays at 3, so the veto kept mail 3 from reaching the viagra filter.
		assertEquals(3, filter("viagra").told.size());
	}

	@Test
	public void aFilterThatThrowsGivesAnErrorResultAndTheCheckGoesOn() {
		// The body holds "crash-viagra", so the viagra filter throws, and "casino", so the casino
		// filter flags it; the mail is still spam.
		assertTrue(factory.getInstance().requestMessage(mail("4", "x", "crash-viagra casino")));
		ConfigMailChecker checker = (ConfigMailChecker) factory.getContainer().get("config");
		assertTrue(checker.lastCheck.isFirstCheck());
		assertTrue(checker.lastCheck.getTotalDecision().isSpam());
		// The order of the filter results is not fixed, so the crashed one is picked by its ID.
		Iterator<FilterResult> results = checker.lastCheck.getFilterResults().iterator();
		FilterResult first = results.next(), second = results.next();
		FilterResult crashed = first.getID().equals("viagra") ? first : second;
		assertEquals(FilterResult.ResultType.ERROR, crashed.getType());
		// The error result's ERROR property must hold the thrown exception's message "crashed".
		assertTrue(crashed.getProperties().get(FilterResult.Properties.ERROR.getText()).contains("crashed"));
		assertTrue((crashed == first ? second : first).isSpam());
	}

	@Test
	public void reportsAndRevokesReachEachEnabledFilter() {
		Spamato spamato = factory.getInstance();
		// The disabled casino filter gets neither the report nor the revoke.
		spamato.disableFilter("casino");
		spamato.reportMessage(mail("5", "x", "y"));
		spamato.revokeMessage(mail("6", "x", "y"));
		assertEquals(Arrays.asList("report 5", "revoke 6"), filter("viagra").told);
		assertTrue(filter("casino").told.isEmpty());
	}

	@Test
	public void shortStatisticsCountChecksSpamAndReportsAcrossARestart() {
		Spamato spamato = factory.getInstance();
		// Mail 1 is spam through casino; mail 2 is checked, rechecked and reported. The restart
		// then must give 2 checked, so the recheck is not counted again, 1 spam and 1 reported.
		spamato.requestMessage(mail("1", "a", "casino"));
		spamato.requestMessage(mail("2", "a", "hello"));
		spamato.rerequestMessage(mail("2", "a", "hello"));
		spamato.reportMessage(mail("2", "a", "hello"));
		restart();
		ShortStatResult statistics = factory.getInstance().getShortStatistics();
		assertEquals(2, statistics.getChecked());
		assertEquals(1, statistics.getSpam());
		assertEquals(1, statistics.getReported());
	}

	@Test
	public void settingsAndFilterStatesAreKeptAcrossARestart() {
		Spamato spamato = factory.getInstance();
		assertEquals("client-7", spamato.getClientIdentifier());
		// Two filters: config is a pre- and post-checker, not a filter, and base is not counted.
		assertEquals(2, spamato.getFilters().size());
		spamato.setUserMailAddress("anna@example.org");
		assertEquals("anna@example.org", filter("casino").userAddress);
		spamato.disableFilter("casino");
		// Disabling an unknown filter must not throw, and the unknown name then reads as not
		// enabled.
		spamato.disableFilter("no such filter");
		assertFalse(spamato.isFilterEnabled("no such filter"));
		// With casino disabled, the casino mail is not spam.
		assertFalse(spamato.requestMessage(mail("1", "a", "casino")));

		restart();
		spamato = factory.getInstance();
		assertEquals("anna@example.org", spamato.getUserMailAddress());
		assertFalse(spamato.isFilterEnabled("casino"));
		assertTrue(spamato.isFilterEnabled("viagra"));
		assertFalse(spamato.requestMessage(mail("1", "a", "casino")));
		// The casino filter of the restarted factory was never asked, since it stayed disabled.
		assertTrue(filter("casino").told.isEmpty());
		spamato.enableFilter("casino");
		assertTrue(spamato.requestMessage(mail("1", "a", "casino")));
	}
}

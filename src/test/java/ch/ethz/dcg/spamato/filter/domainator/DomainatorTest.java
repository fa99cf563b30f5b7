/*
 * Tests the Domainator filter and the url plugin on defaults with base, webconfig, url and
 * filters.domainator. A local search engine serves pages from the stubs dir, the filter's config
 * points it there, and the web configuration listens on a free port. The tests cover the spam
 * verdict on links, search results reused after the engine stops, the refusal of bad
 * aggressiveness values on the settings page, and the URLs and domains the url plugin finds in a
 * body.
 */
package ch.ethz.dcg.spamato.filter.domainator;

import static org.junit.Assert.*;

import ch.ethz.dcg.plugin.PluginContainer;
import ch.ethz.dcg.plugin.PluginDirs;
import ch.ethz.dcg.spamato.base.common.filter.FilterResult;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.factory.common.main.SpamatoFactory;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url.DomainParserExtended;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url.URLData;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url.URLMain;
import ch.ethz.dcg.spamato.webconfig.Http;

import java.io.File;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.search.SearchEngine;

public class DomainatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SearchEngine engine;
	private SpamatoFactory factory;
	private int port;

	@Before
	public void start() throws Exception {
		engine = new SearchEngine(0, new File("stubs/stub/search/pages"));
		engine.start();
		port = Http.freePort();
		File profile = PluginDirs.profile(new File(tmp.getRoot(), "profile"), port);
		// The config is written before the factory is built, so it is in the profile when the
		// filter starts.
		PluginDirs.write(new File(profile, "filters/domainator/domainator.config"),
				"search.host=127.0.0.1\nsearch.port=" + engine.getPort() + "\n");
		factory = new SpamatoFactory(profile.getAbsolutePath(), PluginDirs.defaults(tmp.newFolder("defaults"), "base", "webconfig", "url", "filters.domainator").getPath(), "client");
	}

	@After
	public void stop() {
		factory.dispose(false);
		engine.stop();
	}

	static Mail mail(String body) {
		Mail mail = new Mail();
		mail.setBody(body);
		return mail;
	}

	private FilterResult check(String body) {
		// Calls the filter directly to get its full FilterResult instead of the overall verdict.
		return ((Domainator) factory.getContainer().get("filters.domainator")).checkMail(mail(body), true);
	}

	@Test
	public void linksToFewKnownDomainsAreSpamAndTheSearchesAreCached() {
		assertTrue(factory.getInstance().requestMessage(mail("Cheap pills at http://www.cheap-meds.example/order")));
		assertFalse(factory.getInstance().requestMessage(mail("Minutes on http://www.example.org/minutes")));
		// A body without links gives an UNKNOWN result.
		assertEquals(FilterResult.ResultType.UNKNOWN, check("no links here").getType());

		engine.stop();
		assertEquals(1.0, check("again: www.cheap-meds.example").getResult(), 0);
		assertEquals(FilterResult.ResultType.ERROR, check("new: http://www.unseen.example/").getType());
	}

	@Test
	public void theSettingsPageKeepsOnlyAnAggressivenessFromZeroToOne() throws Exception {
		String page = Http.request(port, "/filters.domainator/", null).text();
		// The page shows the current aggressiveness, 0.5, under the property name spelled as the
		// filter spells it.
		assertTrue(page, page.contains("name='property.aggressivness' value='0.5'"));
		// An empty value, a non-number and 2, which is above one, must each be refused and leave
		// 0.5 in the config.
		for (String refused : new String[] {"", "abc", "2"}) {
			Http.request(port, "/filters.domainator/", "property.aggressivness=" + refused + "&webconfig.save=1");
			assertEquals(refused, "0.5", ((Domainator) factory.getContainer().get("filters.domainator")).getConfig().get(Domainator.AGGRESSIVNESS));
		}
		// 0 is in range and kept; at aggressiveness 0 the cheap-meds mail is no longer spam.
		Http.request(port, "/filters.domainator/", "property.aggressivness=0&webconfig.save=1");
		assertEquals("0", ((Domainator) factory.getContainer().get("filters.domainator")).getConfig().get(Domainator.AGGRESSIVNESS));
		assertFalse(factory.getInstance().requestMessage(mail("Cheap pills at http://www.cheap-meds.example/order")));
	}

	@Test
	public void theUrlPluginFindsTheUrlsAndDomainsOfABody() throws Exception {
		PluginContainer container = factory.getContainer();
		URLData data = ((URLMain) container.get("url")).getURLData(
				"See http://www.example.org/a and www.example.org/b, then https://shop.example.co.uk/x or 192.168.1.2/y.");
		assertEquals(Arrays.asList(new URL("http://www.example.org/a"), new URL("http://www.example.org/b"),
				new URL("https://shop.example.co.uk/x")), data.getAllURLs());
		// The distinct URLs keep the first URL of each host, and the distinct domains keep
		// example.co.uk whole.
		assertEquals(Arrays.asList(new URL("http://www.example.org/a"), new URL("https://shop.example.co.uk/x")), data.getDistinctURLs());
		assertEquals(Arrays.asList("example.org", "example.co.uk"), data.getDistinctDomains());
		// An IP address host is its own domain, and subdomains are dropped, so a.b.example.com
		// gives example.com.
		assertEquals("10.0.0.1", new DomainParserExtended().getDomain(new URL("http://10.0.0.1/")));
		assertEquals("example.com", new DomainParserExtended().getDomain(new URL("http://a.b.example.com/")));
	}
}

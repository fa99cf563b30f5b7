/*
 * Each test starts a client program with the base, webconfig and activity plugins, the viagra
 * keyword filter, and a testpage plugin that adds TestPageHandler as a web configuration page, on
 * a free port. The first test shows that a save keeps only what the handler and the field checks
 * accept. The others run a mail through the viagra filter and read the activity plugin's runtime
 * charts, time records and fingerprint cache.
 */
package ch.ethz.dcg.spamato.webconfig;

import static org.junit.Assert.*;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.PluginDirs;
import ch.ethz.dcg.spamato.activity.ActivityManager;
import ch.ethz.dcg.spamato.base.KeywordFilter;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.factory.common.main.SpamatoFactory;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SpamatoFactory factory;
	private int port;

	@Before
	public void start() throws Exception {
		File defaults = PluginDirs.defaults(tmp.newFolder("defaults"), "base", "webconfig", "activity", "viagra=1.0=" + KeywordFilter.class.getName());
		// The testpage plugin reuses the KeywordFilter class and adds an extension to the
		// webconfig plugin's page.handler point.
		PluginDirs.add(defaults, "testpage", "1.0", PluginDirs.xml("testpage", "1.0", KeywordFilter.class.getName(),
				"<plugin key='webconfig'><extension point='page.handler' class='" + TestPageHandler.class.getName() + "'/></plugin>"));
		port = Http.freePort();
		File profile = PluginDirs.profile(new File(tmp.getRoot(), "profile"), port);
		factory = new SpamatoFactory(profile.getPath(), defaults.getPath(), "client");
	}

	@After
	public void stop() {
		factory.dispose(false);
	}

	private Configuration pageConfig() {
		return factory.getContainer().getHandler("testpage").getPluginContext().getDefaultConfiguration();
	}

	@Test
	public void theStartPageListsThePagesAndAPageKeepsOnlyWhatItsHandlerAccepts() throws Exception {
		String start = Http.request(port, "/", null).text();
		assertTrue(start, start.contains("<a href='/testpage/'>testpage</a>"));

		Http page = Http.request(port, "/testpage/", null);
		assertEquals(200, page.status);
		assertTrue(page.text().contains("name='property.limit'"));

		// The count field's name carries its check, "int::1:100:", with the colons encoded as %3A.
		Http saved = Http.request(port, "/testpage/", "property.limit=7&int%3A%3A1%3A100%3Aproperty.count=5&webconfig.save=1");
		assertEquals(303, saved.status);
		assertEquals("/testpage/", saved.location);
		assertEquals("7", pageConfig().get("limit"));
		assertEquals("5", pageConfig().get("count"));

		// A limit of 70 is outside 1 to 10, so the handler aborts the whole save.
		Http.request(port, "/testpage/", "property.limit=70&webconfig.save=1");
		// A limit of 3 is saved, but a count of 500 is outside 1 to 100, so count keeps its value
		// of 5.
		Http.request(port, "/testpage/", "property.limit=3&int%3A%3A1%3A100%3Aproperty.count=500&webconfig.save=1");
		assertEquals("3", pageConfig().get("limit"));
		assertEquals("5", pageConfig().get("count"));
		// Cancel discards the unsaved limit of 4.
		Http.request(port, "/testpage/", "property.limit=4&webconfig.cancel=1");
		assertEquals("3", pageConfig().get("limit"));

		// The action "go" redirects to the page's own path plus "done/".
		assertEquals("/testpage/done/", Http.request(port, "/testpage/?action=go", null).location);
		assertTrue(Http.request(port, "/testpage/done/", null).text().contains("Page done"));
		assertEquals(404, Http.request(port, "/nosuchplugin/", null).status);
		assertEquals(200, Http.request(port, "/images/plus_hover.gif", null).status);
	}

	@Test
	public void theRuntimeChartsShowTheMeasuredTimes() throws Exception {
		Mail mail = new Mail();
		mail.setID("m1");
		mail.setBody("cheap viagra");
		factory.getInstance().requestMessage(mail);

		for (String chart : new String[] {"/activity/runtime_overview.jpg?type=1", "/activity/runtime_time.jpg?type=1&key=viagra"}) {
			Http image = Http.request(port, chart, null);
			assertEquals(chart, 200, image.status);
			assertEquals("image/jpeg", image.type);
			// The first two bytes FF D8 are the JPEG start-of-image marker.
			assertEquals((byte) 0xFF, image.body[0]);
			assertEquals((byte) 0xD8, image.body[1]);
		}
		assertEquals(404, Http.request(port, "/activity/runtime_unknown.jpg?type=1", null).status);
		ActivityManager activity = (ActivityManager) factory.getContainer().get("activity");
		// One time record per mail id, and the one for m1 has finished.
		assertEquals(1, activity.getProcessMonitor().getFilterTimes("viagra").size());
		assertTrue(activity.getProcessMonitor().getFilterTimes("viagra").get("m1").isFinished());
	}

	@Test
	public void theFingerprintCacheAnswersVerdictsYoungerThanTheAgeAsked() {
		Mail mail = new Mail();
		mail.setID("m2");
		mail.setBody("viagra");
		factory.getInstance().requestMessage(mail);
		ActivityManager activity = (ActivityManager) factory.getContainer().get("activity");
		// The verdict of 1.0 is returned for a maximum age of 60000 ms. An age of 0 and an unknown
		// mail id both give -1.
		assertEquals(1.0, activity.getFromFingerprintCache("viagra", "m2", 60000), 0);
		assertEquals(-1, activity.getFromFingerprintCache("viagra", "m2", 0), 0);
		assertEquals(-1, activity.getFromFingerprintCache("viagra", "m3", 60000), 0);
	}
}

/*
 * Each test starts a client program with the webconfig, db and trustlist plugins on a free web
 * port and drives the trust list page over HTTP. post sends an action and expects a 303 redirect;
 * page fetches the page, and rows counts the entries shown by their select checkboxes. The second
 * test restarts the program on the same profile to check that the changes were stored. The third
 * checks how threshold settings are saved.
 */
package ch.ethz.dcg.spamato.trustlist;

import static org.junit.Assert.*;

import ch.ethz.dcg.plugin.PluginDirs;
import ch.ethz.dcg.spamato.factory.common.main.SpamatoFactory;
import ch.ethz.dcg.spamato.webconfig.Http;

import java.io.File;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrustListTest {
	private static final String PAGE = "/trustlist/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File defaults;
	private File profile;
	private SpamatoFactory factory;
	private int port;

	@Before
	public void start() throws Exception {
		defaults = PluginDirs.defaults(tmp.newFolder("defaults"), "webconfig", "db", "trustlist");
		port = Http.freePort();
		// The profile fixes the web configuration's port, so page and post reach this program.
		profile = PluginDirs.profile(new File(tmp.getRoot(), "profile"), port);
		factory = new SpamatoFactory(profile.getPath(), defaults.getPath(), "client");
	}

	@After
	public void stop() {
		factory.dispose(false);
	}

	private String page(String query) throws Exception {
		return Http.request(port, PAGE + query, null).text();
	}

	private static int rows(String page) {
		// A limit of -1 keeps trailing empty pieces, so the piece count is always occurrences plus
		// one; 4 checkboxes give 5 pieces and return 4.
		return page.split("<input type='checkbox' name='select.", -1).length - 1;
	}

	private void post(String action, String form) throws Exception {
		assertEquals(303, Http.request(port, PAGE + "?action=" + action, form).status);
	}

	private static String encode(String text) throws Exception {
		return URLEncoder.encode(text, "UTF-8");
	}

	@Test
	public void importedEntriesAreShownByTypeSearchedAndPaged() throws Exception {
		post("import", "import.type=trusted&import.text=" + encode("a@x.org, B@x.org\n50%off.example 50off.example"));
		StringBuilder many = new StringBuilder();
		for (int i = 0; i < 21; i++)
			many.append("sender" + i + "@lists.example\n");
		post("import", "import.type=distrusted&import.text=" + encode(many.toString()));
		assertTrue(page("").contains("Imported: sender0@lists.example"));

		// the page starts with the trusted entries
		String trusted = page("");
		assertEquals(4, rows(trusted));
		assertTrue(trusted, trusted.contains(">b@x.org</td>"));

		// The show settings stay in effect for the later GET. "x.org" matches only a and b.
		post("show", "showType=all&search=x.org");
		assertEquals(2, rows(page("")));
		// Searching "50%" matches only 50%off.example, not 50off.example, so the % is taken
		// literally here.
		post("show", "showType=all&search=" + encode("50%"));
		String percent = page("");
		assertEquals(1, rows(percent));
		assertTrue(percent.contains(">50%off.example</td>"));

		post("show", "showType=distrusted&search=");
		String first = page("");
		// 20 rows per page: 21 entries make two pages, and table.start=20 shows the one that is
		// left.
		assertEquals(20, rows(first));
		assertTrue(first, first.contains("page 1 of 2 (21 entries)"));
		assertEquals(1, rows(page("?table.start=20")));
	}

	@Test
	public void selectActionsChangeTheEntriesInTheDatabase() throws Exception {
		post("import", "import.type=automatic&import.text=" + encode("a@x.org b@x.org c@x.org d@x.org e@x.org"));
		String[][] actions = {{"a@x.org", "mark trusted"}, {"b@x.org", "mark distrusted"}, {"c@x.org", "mark indifferent"},
				{"d@x.org", "mark automatic"}, {"e@x.org", "delete them"}};
		for (String[] action : actions)
			post("select", "select.0=" + encode(action[0]) + "&selectAction=" + encode(action[1]));

		// A new factory on the same profile reads the entries back from the database.
		factory.dispose(false);
		factory = new SpamatoFactory(profile.getPath(), defaults.getPath(), "client");
		post("show", "showType=all&search=");
		String all = page("");
		assertEquals(4, rows(all));
		assertFalse(all.contains("e@x.org"));
		TrustList list = (TrustList) factory.getContainer().get("trustlist");
		assertEquals(1, list.getNumberOfTrustedEntries(""));
		assertEquals(1, list.getNumberOfDistrustedEntries(""));
		// the indifferent one, and the automatic one with a trust between the thresholds
		assertEquals(2, list.getNumberOfIndifferentEntries(""));
		// The pattern "%b@%" selects the entry marked distrusted.
		for (TrustEntry entry : list.getAllEntries("%b@%"))
			assertEquals(TrustEntry.TrustType.DISTRUSTED, entry.getType());
	}

	@Test
	public void aDistrustThresholdAtTheTrustThresholdIsStoredBelowItAndANonNumberIsNotKept() throws Exception {
		// A distrust threshold of 7 above a trust threshold of 5 is stored as 4, one below the
		// trust threshold.
		post("", "property.TRUST_THRESHOLD=5&property.DISTRUST_THRESHOLD=7&webconfig.save=1");
		// A non-number leaves the stored trust threshold at 5.
		post("", "property.TRUST_THRESHOLD=abc&webconfig.save=1");
		String settings = page("");
		assertTrue(settings, settings.contains("name='property.TRUST_THRESHOLD' value='5'"));
		assertTrue(settings, settings.contains("name='property.DISTRUST_THRESHOLD' value='4'"));
	}
}

/*
 * Starts the whole program through SpamatoFactory on the built default plugins dir, with a local
 * search engine, Razor server and Earlgrey server that are each started on a free port and named
 * in the matching filter's config file. The test checks that every plugin in the built
 * versions.txt is loaded and that the sample ham and spam mails get the expected verdicts. The
 * servers and the factory are started before each test and stopped after it.
 */
package ch.ethz.dcg.spamato;

import static org.junit.Assert.*;

import ch.ethz.dcg.plugin.PluginDirs;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.factory.common.main.SpamatoFactory;
import ch.ethz.dcg.spamato.webconfig.Http;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.earlgrey.EarlgreyServer;
import stub.razor.RazorServer;
import stub.search.SearchEngine;

/**
 * The whole program as the README starts it, on the built default plugins dir, with the
 * stand-ins its filters ask, checking the example's sample mails.
 */
public class ProgramTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SearchEngine searchEngine;
	private RazorServer razorServer;
	private EarlgreyServer earlgreyServer;
	private SpamatoFactory factory;

	@Before
	public void start() throws Exception {
		// Port 0 lets each server take a free port, which getPort reports to the config files
		// below.
		searchEngine = new SearchEngine(0, new File("stubs/stub/search/pages"));
		searchEngine.start();
		razorServer = new RazorServer(0);
		razorServer.start();
		earlgreyServer = new EarlgreyServer(0, tmp.newFolder("mails"));
		earlgreyServer.start();
		File profile = PluginDirs.profile(tmp.newFolder("profile"), Http.freePort());
		// The filter configs are written before the factory is built, so they are in the profile
		// when the plugins start.
		PluginDirs.write(new File(profile, "filters/domainator/domainator.config"),
				"search.host=127.0.0.1\nsearch.port=" + searchEngine.getPort() + "\n");
		PluginDirs.write(new File(profile, "filters/razor/razor.config"), "discovery.servers=127.0.0.1:" + razorServer.getPort() + "\n");
		PluginDirs.write(new File(profile, "filters/earlgrey/earlgrey.config"), "VERSION=0.99\nSERVER=127.0.0.1\nPORT=" + earlgreyServer.getPort() + "\n");
		factory = new SpamatoFactory(profile.getAbsolutePath(), PluginDirs.BUILT_PROFILE.getPath(), "program-test");
	}

	@After
	public void stop() throws Exception {
		// The factory is disposed before the servers stop.
		factory.dispose(false);
		searchEngine.stop();
		razorServer.stop();
		earlgreyServer.stop();
	}

	/** Reads a sample mail the way the example mail client does. */
	static Mail sample(String name) throws Exception {
		// ISO-8859-1 maps each byte to one char, so any byte in a sample decodes. The header ends
		// at the first blank line: "Subject: x\n\nHi" gives header "Subject: x" and body "Hi". A
		// sample with no "\n\n" makes indexOf give -1 and substring throw.
		String source = new String(Files.readAllBytes(new File("examples/mails", name).toPath()), "ISO-8859-1");
		Mail mail = new Mail();
		mail.setID(name);
		mail.setHeader(source.substring(0, source.indexOf("\n\n")));
		mail.setBody(source.substring(source.indexOf("\n\n") + 2));
		mail.setSourceCode(source);
		// The encoding is text/html when the source mentions text/html anywhere, and text/plain
		// otherwise.
		mail.setEncoding(source.contains("text/html") ? "text/html" : "text/plain");
		return mail;
	}

	@Test
	public void theDefaultPluginsAreInstalledAndTheSampleMailsAreJudgedByTheFilters() throws Exception {
		Properties versions = new Properties();
		versions.load(new FileInputStream(new File(PluginDirs.BUILT_PROFILE, "versions.txt")));
		for (Object key : versions.keySet()) {
			// Strips the ".version" suffix from each key, so "runtime.version" gives the plugin
			// key "runtime".
			String plugin = ((String) key).substring(0, ((String) key).length() - ".version".length());
			assertNotNull(plugin, factory.getContainer().get(plugin));
		}
		// The ham sample must pass; the spam sample must be judged spam on the first check and on
		// a recheck.
		assertFalse(factory.getInstance().requestMessage(sample("ham.eml")));
		assertTrue(factory.getInstance().requestMessage(sample("spam.eml")));
		assertTrue(factory.getInstance().rerequestMessage(sample("spam.eml")));
	}
}

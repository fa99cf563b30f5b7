/*
 * Tests plugin publishing through publish servers that each accept one IP range and write to one
 * versions file. A plugin published twice to the server whose range covers the loopback publisher
 * appears once in its versions file. The server whose range excludes the publisher never creates
 * its file. A second program then finds the plugin by reading that file from an HTTP update
 * server.
 */
package ch.ethz.dcg.spamato.peerato;

import static org.junit.Assert.*;

import ch.ethz.dcg.plugin.PluginContainer;
import ch.ethz.dcg.plugin.PluginDirs;
import ch.ethz.dcg.plugin.PluginInfo;
import ch.ethz.dcg.plugin.PluginInfoImpl;
import ch.ethz.dcg.plugin.config.MemoryConfiguration;
import ch.ethz.dcg.spamato.factory.common.main.SpamatoFactory;
import ch.ethz.dcg.spamato.peerato.publishserver.PublishServer;
import ch.ethz.dcg.spamato.peerato.publishserver.PublishSettings;
import ch.ethz.dcg.spamato.webconfig.Http;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PublishServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A publish server on a free port whose ranges file holds the one line given. */
	private int startPublishServer(String range) throws Exception {
		File ranges = new File(tmp.newFolder(), "ranges.txt");
		// The ranges file holds a comment line, then one line with first address, last address and
		// versions file.
		PluginDirs.write(ranges, "# first last file\n" + range + "\n");
		int port = Http.freePort();
		MemoryConfiguration config = new MemoryConfiguration();
		config.set("socket_port_number", String.valueOf(port));
		PublishServer server = new PublishServer(new PublishSettings(config), ranges);
		// start() runs off the test thread. As a daemon thread it does not keep the JVM alive
		// after the test.
		Thread thread = new Thread(() -> {
			try {
				server.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
		return port;
	}

	private SpamatoFactory program(String name) throws Exception {
		// Each program gets its own profile and a defaults folder listing no plugins.
		return new SpamatoFactory(PluginDirs.profile(new File(tmp.getRoot(), name), 0).getPath(),
				PluginDirs.defaults(tmp.newFolder(name + "-defaults")).getPath(), "c");
	}

	@Test
	public void aPublishedPluginIsAddedOnceToTheVersionsFileOfItsRangeAndFoundOverHttp() throws Exception {
		File site = tmp.newFolder("site");
		int inRange = startPublishServer("127.0.0.1 127.0.0.1 " + new File(site, "versions.xml").getAbsolutePath());
		File other = new File(tmp.getRoot(), "other/versions.xml");
		int outOfRange = startPublishServer("10.0.0.0 10.255.255.255 " + other.getAbsolutePath());
		PluginInfo info = new PluginInfoImpl("greetings", "1.2", "Greetings", "says hello", "http://plugins.example/greetings.zip");

		SpamatoFactory publisher = program("publisher");
		PluginContainer container = publisher.getContainer();
		container.publishPlugin(info, "peerato://127.0.0.1:" + inRange);
		container.publishPlugin(info, "peerato://127.0.0.1:" + inRange);
		container.publishPlugin(info, "peerato://127.0.0.1:" + outOfRange);
		publisher.dispose(false);
		String versions = new String(Files.readAllBytes(new File(site, "versions.xml").toPath()));
		// Splitting on "<PluginInfo>" gives two pieces only when the tag occurs exactly once,
		// despite the two publishes.
		assertEquals(versions, 2, versions.split("<PluginInfo>").length);
		assertFalse(other.exists());

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The JDK's HttpServer answers every path under "/" with the current versions file,
		// including the update server URL ending in /site.
		http.createContext("/", exchange -> {
			byte[] content = Files.readAllBytes(new File(site, "versions.xml").toPath());
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, content.length);
			exchange.getResponseBody().write(content);
			exchange.close();
		});
		http.start();
		try {
			SpamatoFactory finder = program("other-program");
			finder.getContainer().setUpdateServers(List.of("http://127.0.0.1:" + http.getAddress().getPort() + "/site"));
			// The first new plugin found must be the one that was published.
			PluginInfo found = finder.getContainer().findPlugins().getNewPlugins().iterator().next();
			assertEquals("greetings", found.getKey());
			assertEquals("1.2", found.getVersion());
			assertEquals("http://plugins.example/greetings.zip", found.getUrl());
			finder.dispose(false);
		} finally {
			// The HTTP server is stopped in finally, even when an assertion fails.
			http.stop(0);
		}
	}
}

package ch.ethz.dcg.plugin;

import static org.junit.Assert.*;

import ch.ethz.dcg.plugin.util.PluginUtils;
import ch.ethz.dcg.spamato.factory.common.main.SpamatoFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginContainerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The profile's web configuration is rewritten on each start with port 0, so any free port is
	 * taken; every plugin of the container gets the client id "client-1".
	 */
	private SpamatoFactory start(File profile, File defaults) throws Exception {
		return new SpamatoFactory(PluginDirs.profile(profile, 0).getPath(), defaults.getPath(), "client-1");
	}

	@Test
	public void startInstallsDefaultPluginsAndReusesThemOnTheNextStart() throws Exception {
		// The defaults hold the built runtime plugin plus a test plugin hello at version 1.0 whose
		// plugin class is Greeting.
		File defaults = PluginDirs.defaults(tmp.newFolder("defaults"), "hello=1.0");
		// The profile dir is not created here; start writes its web configuration, which creates
		// it.
		File profile = new File(tmp.getRoot(), "profile");

		SpamatoFactory factory = start(profile, defaults);
		// The container returns the plugin's class instance for a key, here a Greeting built with
		// the factory's client id.
		Greeting hello = (Greeting) factory.getContainer().get("hello");
		assertEquals("client-1", hello.clientId);
		factory.dispose(false);
		// The first start must extract the runtime plugin into the profile and log the install of
		// the default plugin hello.
		assertTrue(new File(profile, "runtime/bin/plugin.xml").exists());
		String log = new String(Files.readAllBytes(new File(profile, "error_log.txt").toPath()));
		assertTrue(log, log.contains("install default plugin hello"));

		// The test takes a marker file surviving in hello's extracted dir as the sign that the
		// second start did not extract hello again.
		File marker = new File(profile, "hello/bin/marker");
		marker.createNewFile();
		factory = start(profile, defaults);
		assertNotNull(factory.getContainer().get("hello"));
		factory.dispose(false);
		assertTrue("the installed plugin was not extracted again", marker.exists());
		log = new String(Files.readAllBytes(new File(profile, "error_log.txt").toPath()));
		// The defaults are unchanged, so the second start must install neither the runtime nor any
		// default plugin.
		assertFalse(log, log.contains("Installing Runtime") || log.contains("install default plugin"));
	}

	@Test
	public void wrongArgumentCountPrintsTheUsage() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			SpamatoFactory.main(new String[] {"only-one"});
		} finally {
			System.setOut(out);
		}
		assertTrue(buffer.toString().startsWith("Usage: SpamatoFactory"));
	}

	@Test
	public void pluginsAreFoundInstalledDeletedAndLookedUp() throws Exception {
		// hello is installed at 1.0 from the defaults; the repository below offers it at 1.10 and
		// also offers greetings.world, whose dotted key maps to the dir greetings/world.
		File defaults = PluginDirs.defaults(tmp.newFolder("defaults"), "hello=1.0");
		File profile = new File(tmp.getRoot(), "profile");
		File repository = tmp.newFolder("repository");
		PluginDirs.zip(new File(repository, "hello/plugin.zip"), "hello", "1.10");
		PluginDirs.zip(new File(repository, "greetings/world/plugin.zip"), "greetings.world", "1.0");
		PluginDirs.write(new File(repository, "versions.txt"), "hello.version=1.10\ngreetings.world.version=1.0\n");

		SpamatoFactory factory = start(profile, defaults);
		PluginContainer container = factory.getContainer();
		container.setUpdateServers(Arrays.asList("profile://" + repository.getAbsolutePath()));
		PluginInfos infos = container.findPlugins();
		// Only greetings.world counts as new, since hello is already installed; hello shows as an
		// update because 1.10 is above 1.0.
		assertEquals(1, infos.getNewPlugins().size());
		PluginInfo world = infos.getNewPlugins().iterator().next();
		assertEquals("greetings.world", world.getKey());
		Map.Entry<String, PluginInfo> update = infos.getUpdatedPlugins().iterator().next();
		assertEquals("hello", update.getKey());
		assertEquals("1.10", update.getValue().getVersion());

		container.installPlugin(world, true);
		container.installPlugin(update.getValue(), false);
		container.refresh();
		// The handler is read after refresh, and by then hello must be at the repository's 1.10.
		assertEquals("1.10", container.getHandler("hello").getDescriptor().getVersion());
		// Both plugins use Greeting as plugin class, so a search by class finds two, while the
		// pattern greetings\..* matches only the key greetings.world.
		assertEquals(2, container.find(Greeting.class).size());
		assertEquals(1, container.find("greetings\\..*").size());
		assertSame(container.get("greetings.world"), container.findFirst("greetings\\..*"));
		assertTrue(container.findFirst(Greeting.class) instanceof Greeting);

		// Deleting must take the plugin out of the container and remove its dir from the profile.
		container.deletePlugin("hello");
		assertNull(container.get("hello"));
		assertFalse(new File(profile, "hello").exists());
		factory.dispose(false);

		// a newer default plugins list does not bring a deleted plugin back
		new File(defaults, "versions.txt").setLastModified(System.currentTimeMillis() + 60000);
		// The defaults' versions.txt is dated a minute ahead so that it is newer than anything the
		// first run saw.
		factory = start(profile, defaults);
		assertNull(factory.getContainer().get("hello"));
		assertNotNull(factory.getContainer().get("greetings.world"));
		factory.dispose(false);
	}

	@Test
	public void newerDefaultPluginsKeepThePluginsUpdatedFromAServer() throws Exception {
		// Two default plugins, hello and world, both at 1.0.
		File defaults = PluginDirs.defaults(tmp.newFolder("defaults"), "hello=1.0", "world=1.0");
		File profile = new File(tmp.getRoot(), "profile");
		File repository = tmp.newFolder("repository");
		PluginDirs.zip(new File(repository, "hello/plugin.zip"), "hello", "1.10");
		PluginDirs.write(new File(repository, "versions.txt"), "hello.version=1.10\n");
		SpamatoFactory factory = start(profile, defaults);
		factory.getContainer().setUpdateServers(Arrays.asList("profile://" + repository.getAbsolutePath()));
		// Installs the repository's hello 1.10 as the update of the default hello.
		factory.getContainer().installPlugin(factory.getContainer().findPlugins().getUpdatedPlugins().iterator().next().getValue(), true);
		factory.dispose(false);

		// The newer defaults offer hello at 1.2, which is below the installed 1.10 when parts
		// compare as numbers (10 above 2), and world at 2.0, above its installed 1.0.
		File newer = PluginDirs.defaults(tmp.newFolder("newer"), "hello=1.2", "world=2.0");
		new File(newer, "versions.txt").setLastModified(System.currentTimeMillis() + 60000);
		factory = start(profile, newer);
		// hello keeps the version from the server while world moves up to the newer default's 2.0.
		assertEquals("1.10", factory.getContainer().getHandler("hello").getDescriptor().getVersion());
		assertEquals("2.0", factory.getContainer().getHandler("world").getDescriptor().getVersion());
		factory.dispose(false);
		String log = new String(Files.readAllBytes(new File(profile, "error_log.txt").toPath()));
		assertFalse(log, log.contains("install default plugin"));
	}

	@Test
	public void pluginsAreFoundAndInstalledFromAnHttpServer() throws Exception {
		// Defaults with only the runtime plugin, so every plugin the test finds is new.
		File defaults = PluginDirs.defaults(tmp.newFolder("defaults"));
		File site = tmp.newFolder("site");
		// Port 0 lets the system choose a free port on the loopback address; a backlog of 0 takes
		// the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request path maps straight into the site dir; a path with no file there gets a
			// 404 with no body, which the length -1 marks.
			File file = new File(site, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] content = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				exchange.sendResponseHeaders(200, content.length);
				exchange.getResponseBody().write(content);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		// The base URL is built from the port the server actually bound.
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// a versions.txt names the zip by key and version
			PluginDirs.zip(new File(site, "txt/hello/hello_2.0.zip"), "hello", "2.0");
			// Besides the version, hello gets a display name.
			PluginDirs.write(new File(site, "txt/versions.txt"), "hello.version=2.0\nhello.name=Hello\n");
			// a versions.xml gives the url of each plugin
			PluginDirs.zip(new File(site, "xml/world.zip"), "world", "3.0");
			// The description holds the XML escape &lt;, which the test expects decoded to "<" in
			// the found plugin info.
			PluginDirs.write(new File(site, "xml/versions.xml"), "<versions><PluginInfo><key>world</key><version>3.0</version>"
					+ "<name>World</name><description>for mails &lt; 10 kB</description><url>" + base + "/xml/world.zip</url></PluginInfo></versions>");
			// a versions.xml that breaks off
			PluginDirs.write(new File(site, "broken/versions.xml"), "<versions><PluginInfo><key>broken</key><version>1.0</version>");

			SpamatoFactory factory = start(new File(tmp.getRoot(), "profile"), defaults);
			PluginContainer container = factory.getContainer();
			container.setUpdateServers(Arrays.asList(base + "/txt", base + "/xml", base + "/missing", base + "/broken"));
			PluginInfos infos = container.findPlugins();
			// Compared as sets, so the order of the unreachable servers does not matter.
			assertEquals(new HashSet<String>(Arrays.asList(base + "/missing", base + "/broken")), new HashSet<String>(infos.getUnreachableServers()));
			assertEquals(2, infos.getNewPlugins().size());
			for (PluginInfo info : infos.getNewPlugins()) {
				if (info.getKey().equals("world"))
					assertEquals("for mails < 10 kB", info.getDescription());
				container.installPlugin(info, false);
			}
			container.refresh();
			assertEquals("2.0", container.getHandler("hello").getDescriptor().getVersion());
			assertEquals("3.0", container.getHandler("world").getDescriptor().getVersion());
			factory.dispose(false);
		} finally {
			// The server is stopped in finally so that a failed assertion does not leave its port
			// bound.
			server.stop(0);
		}
	}

	@Test
	public void serverListsAreKeptAcrossARestart() throws Exception {
		File defaults = PluginDirs.defaults(tmp.newFolder("defaults"));
		File profile = new File(tmp.getRoot(), "profile");
		SpamatoFactory factory = start(profile, defaults);
		PluginContainer container = factory.getContainer();
		// One list of each kind is set; the trusted list repeats the install server.
		container.setUpdateServers(Arrays.asList("http://u1", "http://u2"));
		container.setInstallServers(Arrays.asList("http://i"));
		container.setPublishServers(Arrays.asList("peerato://p:10402"));
		container.setDownloadServers(Arrays.asList("file:/d"));
		container.setTrustedServers(Arrays.asList("http://i"));
		factory.dispose(false);

		// The restart must read every list back from the profile in the order it was set; the
		// container is disposed directly since the factory is not kept.
		container = start(profile, defaults).getContainer();
		assertEquals(Arrays.asList("http://u1", "http://u2"), container.getUpdateServers());
		assertEquals(Arrays.asList("http://i"), container.getInstallServers());
		assertEquals(Arrays.asList("peerato://p:10402"), container.getPublishServers());
		assertEquals(Arrays.asList("file:/d"), container.getDownloadServers());
		assertEquals(Arrays.asList("http://i"), container.getTrustedServers());
		container.dispose();
	}

	@Test
	public void anUploadedPluginIsFoundInTheRepository() throws Exception {
		File defaults = PluginDirs.defaults(tmp.newFolder("defaults"));
		File repository = tmp.newFolder("repository");
		File zip = PluginDirs.zip(new File(tmp.getRoot(), "upload.zip"), "uploaded", "1.0");
		SpamatoFactory factory = start(new File(tmp.getRoot(), "profile"), defaults);
		PluginContainer container = factory.getContainer();

		container.uploadPlugin(new PluginInfoImpl("uploaded", "1.0", null), zip.getPath(), repository.toURI().toString());
		container.setInstallServers(Arrays.asList("profile://" + repository.getAbsolutePath()));
		container.setTrustedServers(Arrays.asList("profile://" + repository.getAbsolutePath()));
		PluginInfo found = container.findPlugins().getNewPlugins().iterator().next();
		assertEquals("uploaded", found.getKey());
		assertEquals("1.0", found.getVersion());
		assertTrue(found.isTrusted());
		container.installPlugin(found, true);
		assertNotNull(container.get("uploaded"));
		factory.dispose(false);
	}

	@Test
	public void versionsCompareByNumberPartsAndIgnoreTheSuffix() {
		// Parts compare as numbers, so 1.10 is above 1.9; a trailing .0 makes no difference, the
		// _beta suffix is ignored, and 1.a.2 is below 1.a.3.
		assertTrue(PluginUtils.compareVersions("1.10", "1.9") > 0);
		assertEquals(0, PluginUtils.compareVersions("1.2", "1.2.0"));
		assertEquals(0, PluginUtils.compareVersions("1.2_beta", "1.2"));
		assertTrue(PluginUtils.compareVersions("1.a.2", "1.a.3") < 0);
	}

	@Test
	public void aMissingResourceOfAPluginHasNoUrl() throws Exception {
		File defaults = PluginDirs.defaults(tmp.newFolder("defaults"), "hello=1.0");
		SpamatoFactory factory = start(new File(tmp.getRoot(), "profile"), defaults);
		// The class loader comes from hello's plugin context; asking it for a resource hello does
		// not hold must give null.
		ClassLoader loader = factory.getContainer().getHandler("hello").getPluginContext().getClassLoader();
		assertNull(loader.getResource("no/such/resource.txt"));
		factory.dispose(false);
	}
}

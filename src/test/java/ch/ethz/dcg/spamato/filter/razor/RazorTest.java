/*
 * Tests the Razor filter against a stub Razor server whose address is the only discovery server in
 * the profile config. A reported mail is spam until it is revoked, and an unreachable server
 * yields an ERROR result. A hand-written socket server that refuses every challenge answer, or
 * hangs up on the login, shows which connection error a report logs in each case.
 */
package ch.ethz.dcg.spamato.filter.razor;

import static org.junit.Assert.*;

import ch.ethz.dcg.plugin.PluginDirs;
import ch.ethz.dcg.spamato.base.common.filter.FilterResult;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.factory.common.main.Spamato;
import ch.ethz.dcg.spamato.factory.common.main.SpamatoFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.razor.RazorServer;

public class RazorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RazorServer server;
	private SpamatoFactory factory;
	private File profile;
	private File defaults;

	@Before
	public void start() throws Exception {
		server = new RazorServer(0);
		server.start();
		profile = PluginDirs.profile(new File(tmp.getRoot(), "profile"), 0);
		// The discovery server has to be in the config before the factory is built.
		PluginDirs.write(new File(profile, "filters/razor/razor.config"), "discovery.servers=127.0.0.1:" + server.getPort() + "\n");
		defaults = PluginDirs.defaults(tmp.newFolder("defaults"), "base", "filters.razor");
		factory = new SpamatoFactory(profile.getPath(), defaults.getPath(), "c");
	}

	@After
	public void stop() throws Exception {
		factory.dispose(false);
		server.stop();
	}

	static Mail mail(String body) {
		Mail mail = new Mail();
		// Sender and subject are fixed, so only the body tells mails apart.
		mail.setFrom("x@shop.example");
		mail.setSubject("offer");
		mail.setBody(body);
		return mail;
	}

	private FilterResult check(Mail mail) {
		return ((RazorFilter) factory.getContainer().get("filters.razor")).checkMail(mail, true);
	}

	@Test
	public void aReportedMailIsSpamUntilItIsRevoked() throws Exception {
		Spamato spamato = factory.getInstance();
		spamato.setUserMailAddress("tester@example.org");
		Mail spam = mail("--b1\nContent-Type: text/plain\n\nCheap pills!\n--b1\nContent-Type: text/html\n\n<p>Cheap <b>pills</b>!</p>\n--b1--\n");
		assertFalse(spamato.requestMessage(spam));
		assertEquals(FilterResult.ResultType.REGULAR, check(spam).getType());
		// After the first lookup, the catalogue file lists only the stub's address.
		List<String> catalogue = Files.readAllLines(new File(profile, "filters/razor/servers.catalogue.lst").toPath());
		assertEquals(List.of("127.0.0.1:" + server.getPort()), catalogue);

		spamato.reportMessage(spam);
		assertTrue(spamato.requestMessage(spam));
		assertFalse(spamato.requestMessage(mail("Minutes of the meeting")));
		String agent = new String(Files.readAllBytes(new File(profile, "filters/razor/agent.config").toPath()));
		// The stored user name has its colon escaped as "\:", the way java.util.Properties writes
		// colons.
		assertTrue(agent, agent.contains("username=spamato\\://tester@example.org"));

		spamato.revokeMessage(spam);
		assertFalse(spamato.requestMessage(spam));
	}

	/**
	 * A Razor server that names itself as catalogue and nomination server and registers anybody,
	 * but refuses each challenge answer, which it counts, or hangs up on a login.
	 */
	private static ServerSocket refusingServer(boolean hangUp, AtomicInteger answers) throws Exception {
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// One thread serves one connection at a time. Closing the server socket makes accept
		// throw, which is caught, and the loop then ends on isClosed().
		new Thread(() -> {
			while (!socket.isClosed()) {
				try (Socket client = socket.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
					Writer out = new OutputStreamWriter(client.getOutputStream(), "ISO-8859-1");
					// A greeting line is sent before any request is read.
					out.write("sn=refusing&ep4=7542-10&bqs=1024\n");
					out.flush();
					// Requests are answered until the client closes. In hang-up mode, a login line
					// ends the loop unanswered and the connection is closed.
					for (String line = in.readLine(); line != null && !(hangUp && line.startsWith("a=l&user=")); line = in.readLine()) {
						if (line.startsWith("a=l&cr="))
							answers.incrementAndGet();
						out.write((line.startsWith("a=g&pm=") ? line.substring(7) + "=127.0.0.1:" + socket.getLocalPort()
								: line.startsWith("a=l&user=") ? "achal=abc" : line.startsWith("a=l&cr=") ? "res=0" : "res=1") + "\n");
						out.flush();
					}
				} catch (Exception e) {
					// closed
				}
			}
		}).start();
		return socket;
	}

	@Test
	public void aServerRefusingTheLoginOrHangingUpOnItEndsAReportWithAConnectionError() throws Exception {
		// Each mode gets its own refusing server, counter and profile folder.
		for (boolean hangUp : new boolean[] {false, true}) {
			AtomicInteger answers = new AtomicInteger();
			ServerSocket refusing = refusingServer(hangUp, answers);
			File other = PluginDirs.profile(new File(tmp.getRoot(), "refused-" + hangUp), 0);
			PluginDirs.write(new File(other, "filters/razor/razor.config"), "discovery.servers=127.0.0.1:" + refusing.getLocalPort() + "\n");
			// The factory in use is disposed before it is replaced; @After disposes the last one.
			factory.dispose(false);
			factory = new SpamatoFactory(other.getPath(), defaults.getPath(), "c");
			factory.getInstance().setUserMailAddress("tester@example.org");
			factory.getInstance().reportMessage(mail("Cheap pills!"));
			refusing.close();
			String log = new String(Files.readAllBytes(new File(other, "error_log.txt").toPath()));
			// When the login is refused, the report sends two challenge answers before logging
			// that a new user's login was refused too. When the server hangs up, no answer is
			// sent.
			assertEquals(hangUp ? 0 : 2, answers.get());
			assertTrue(log, log.contains(hangUp ? "RazorServerConnectionException: The Razor server gave no answer to the login request."
					: "RazorServerConnectionException: The Razor server refused the login of a new user too."));
		}
	}

	@Test
	public void anUnreachableServerGivesAnErrorResult() throws Exception {
		// With the stub stopped, checking a mail yields an ERROR result; @After stops the server a
		// second time.
		server.stop();
		assertEquals(FilterResult.ResultType.ERROR, check(mail("Cheap pills!")).getType());
	}
}

package ch.ethz.dcg.spamato.filter.razor;

import static org.junit.Assert.*;

import ch.ethz.dcg.plugin.PluginDirs;
import ch.ethz.dcg.spamato.base.common.filter.FilterResult;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.factory.common.main.Spamato;
import ch.ethz.dcg.spamato.factory.common.main.SpamatoFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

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

	@Before
	public void start() throws Exception {
		server = new RazorServer(0);
		server.start();
		profile = PluginDirs.profile(new File(tmp.getRoot(), "profile"), 0);
		PluginDirs.write(new File(profile, "filters/razor/razor.config"), "discovery.servers=127.0.0.1:" + server.getPort() + "\n");
		factory = new SpamatoFactory(profile.getPath(), PluginDirs.defaults(tmp.newFolder("defaults"), "base", "filters.razor").getPath(), "c");
	}

	@After
	public void stop() throws Exception {
		factory.dispose(false);
		server.stop();
	}

	static Mail mail(String body) {
		Mail mail = new Mail();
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
		List<String> catalogue = Files.readAllLines(new File(profile, "filters/razor/servers.catalogue.lst").toPath());
		assertEquals(List.of("127.0.0.1:" + server.getPort()), catalogue);

		spamato.reportMessage(spam);
		assertTrue(spamato.requestMessage(spam));
		assertFalse(spamato.requestMessage(mail("Minutes of the meeting")));
		String agent = new String(Files.readAllBytes(new File(profile, "filters/razor/agent.config").toPath()));
		assertTrue(agent, agent.contains("username=spamato\\://tester@example.org"));

		spamato.revokeMessage(spam);
		assertFalse(spamato.requestMessage(spam));
	}

	@Test
	public void anUnreachableServerGivesAnErrorResult() throws Exception {
		server.stop();
		assertEquals(FilterResult.ResultType.ERROR, check(mail("Cheap pills!")).getType());
	}
}

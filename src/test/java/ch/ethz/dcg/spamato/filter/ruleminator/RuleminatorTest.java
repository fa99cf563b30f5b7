/*
 * Tests the Ruleminator filter through its static rule and sender managers, and through its pages,
 * which the webconfig plugin serves on a free port. The first test builds rules in code and shows
 * that the first matching rule decides. Another learns trusted senders from ham and forgets them
 * when they are reported. A third edits a rule by posting forms, then checks it against a
 * restarted factory. Each test gets a fresh profile and factory.
 */
package ch.ethz.dcg.spamato.filter.ruleminator;

import static org.junit.Assert.*;

import ch.ethz.dcg.plugin.PluginDirs;
import ch.ethz.dcg.spamato.base.common.filter.FilterResult;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.factory.common.main.SpamatoFactory;
import ch.ethz.dcg.spamato.filter.ruleminator.cond.BodyCondition;
import ch.ethz.dcg.spamato.filter.ruleminator.cond.BodyTypeCondition;
import ch.ethz.dcg.spamato.filter.ruleminator.cond.DateCondition;
import ch.ethz.dcg.spamato.filter.ruleminator.cond.HeaderCondition;
import ch.ethz.dcg.spamato.filter.ruleminator.cond.SenderCondition;
import ch.ethz.dcg.spamato.webconfig.Http;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuleminatorTest {
	private static final String PAGE = "/filters.ruleminator/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File defaults;
	private File profile;
	private SpamatoFactory factory;
	private int port;

	@Before
	public void start() throws Exception {
		defaults = PluginDirs.defaults(tmp.newFolder("defaults"), "base", "webconfig", "filters.ruleminator");
		// The free port is stored in the profile, so the pages are served where Http.request looks
		// for them.
		port = Http.freePort();
		profile = PluginDirs.profile(new File(tmp.getRoot(), "profile"), port);
		factory = new SpamatoFactory(profile.getPath(), defaults.getPath(), "client");
	}

	@After
	public void stop() {
		factory.dispose(false);
	}

	static Mail mail(String from, String subject, String date, boolean html, String body) {
		Mail mail = new Mail();
		mail.setFrom(from);
		mail.setSubject(subject);
		mail.setSentOn(date);
		// The html flag chooses between the encodings text/html and text/plain, which
		// BodyTypeCondition tests.
		mail.setEncoding(html ? "text/html" : "text/plain");
		mail.setBody(body);
		return mail;
	}

	private FilterResult check(Mail mail) {
		return ((Ruleminator) factory.getContainer().get("filters.ruleminator")).checkMail(mail, true);
	}

	@Test
	public void theFirstMatchingRuleDecidesAndEachConditionTypeLooksAtItsPart() {
		RuleManager rules = Ruleminator.getRuleManager();
		// Clearing all rules first leaves only the three added below, in this order.
		rules.removeAllRules();
		ch.ethz.dcg.spamato.filter.ruleminator.Rule offers = new ch.ethz.dcg.spamato.filter.ruleminator.Rule("html offers", 1, 0);
		offers.add(new HeaderCondition("Subject", "contains", "offer"));
		offers.add(new BodyTypeCondition(true));
		rules.addRule(offers);
		ch.ethz.dcg.spamato.filter.ruleminator.Rule friends = new ch.ethz.dcg.spamato.filter.ruleminator.Rule("friends", 0, 1);
		friends.add(new HeaderCondition("From", "contains", "@example.org"));
		friends.add(new DateCondition(true, "2000-01-01"));
		rules.addRule(friends);
		ch.ethz.dcg.spamato.filter.ruleminator.Rule lottery = new ch.ethz.dcg.spamato.filter.ruleminator.Rule("lottery", 1, 1);
		lottery.add(new BodyCondition("contains", "lottery"));
		rules.addRule(lottery);

		String now = "Tue, 14 Mar 2006 09:12:44 +0100";
		assertEquals(1.0, check(mail("x@shop.example", "Our offer", now, true, "buy")).getResult(), 0);
		// The same mail as plain text matches no rule, so the result is UNKNOWN.
		assertEquals(FilterResult.ResultType.UNKNOWN, check(mail("x@shop.example", "Our offer", now, false, "buy")).getType());
		// This mail matches both the friends rule and the lottery rule. Since friends was added
		// first, it decides, and the mail is not spam.
		FilterResult friend = check(mail("Anna <anna@example.org>", "Our offer", now, false, "lottery"));
		assertEquals(FilterResult.ResultType.REGULAR, friend.getType());
		assertFalse(friend.isSpam());
		assertFalse(check(mail("x@shop.example", "hi", "Fri, 1 Jan 1999 10:00:00 +0000", false, "lottery")).isSpam());
		// A mail that only the lottery rule matches is judged spam by requestMessage.
		assertTrue(factory.getInstance().requestMessage(mail("x@shop.example", "hi", now, false, "You won the lottery")));
	}

	@Test
	public void trustedSendersAreCollectedFromHamAndRemovedBySpam() throws Exception {
		Mail ham = mail("Carol <Carol+news@example.net>", "news", null, false, "hello");
		for (int i = 0; i < 3; i++)
			assertFalse(factory.getInstance().requestMessage(ham));
		assertEquals(1.0 - 1.0, check(ham).getResult(), 0);
		assertEquals("Rule 'Mail from trusted senders' matches.", check(ham).getComment());

		String senders = Http.request(port, PAGE + "knownsenders/", null).text();
		// The page lists the sender address lowercased, with the plus part kept.
		assertTrue(senders, senders.contains("<td><b>carol+news@example.net</b></td>"));
		assertTrue(senders, senders.contains("<td align='right'><b>3</b></td>"));
		// Reporting the ham removes the sender, revoking restores it, and the page's removeSender
		// action removes it again.
		factory.getInstance().reportMessage(ham);
		assertEquals(0, Ruleminator.getSenderManager().getNumberOfSenders());

		factory.getInstance().revokeMessage(ham);
		assertEquals(1, Ruleminator.getSenderManager().getNumberOfSenders());
		Http.request(port, PAGE + "knownsenders/?action=removeSender&sender=carol%2Bnews%40example.net", null);
		assertEquals(0, Ruleminator.getSenderManager().getNumberOfSenders());

		// URL-decoded, the field name reads "int::1:1000:property.trust.threshold". The value 5 is
		// kept while 1001 and 0 are not saved, as the page afterwards still shows 5.
		String threshold = "int%3A%3A1%3A1000%3Aproperty.trust.threshold=";
		Http.request(port, PAGE + "knownsenders/", threshold + "5&webconfig.save=1");
		Http.request(port, PAGE + "knownsenders/", threshold + "1001&webconfig.save=1");
		Http.request(port, PAGE + "knownsenders/", threshold + "0&webconfig.save=1");
		assertTrue(Http.request(port, PAGE + "knownsenders/", null).text().contains("property.trust.threshold' value='5'"));
	}

	@Test
	public void rulesAreEditedOnThePageAndReadBackAfterARestart() throws Exception {
		// Adding a rule redirects to the edit page, which shows the fields of condition 0.
		assertEquals(PAGE + "editRule/", Http.request(port, PAGE + "?action=addRule&index=0", null).location);
		assertTrue(Http.request(port, PAGE + "editRule/", null).text().contains("name='0.field.0'"));
		// The form carries the rule's name, evaluation type, result and condition 0. Each later
		// post adds the fields of the conditions that exist by then.
		String rule = "name=Lottery&eval.type=any&result=spam&0.field.0=Subject&0.field.2=contains&0.field.3=lottery";
		Http.request(port, PAGE + "editRule/?action=addCondition&index=1", rule);
		Http.request(port, PAGE + "editRule/?action=addCondition&index=2", rule + "&1.field.0=Subject");
		Http.request(port, PAGE + "editRule/?action=deleteCondition&index=2", rule + "&1.field.0=Subject&2.field.0=Subject");
		Http.request(port, PAGE + "editRule/?action=ruleValueChanged", rule + "&1.field.0=Body");
		// Changing condition 1 to Body redraws the page with Body selected.
		assertTrue(Http.request(port, PAGE + "editRule/", null).text().contains("<option selected>Body</option>"));
		assertEquals(PAGE, Http.request(port, PAGE + "editRule/?action=saveRule",
				rule + "&1.field.0=Body&1.field.2=contains&1.field.3=winner").location);

		// a cancelled edit adds nothing; the two default rules and the new one are saved
		Http.request(port, PAGE + "?action=addRule&index=0", null);
		// Cancelling the second edit adds no rule. The save post then writes the rules before the
		// restart.
		Http.request(port, PAGE + "editRule/?action=cancelRule", rule);
		Http.request(port, PAGE, "webconfig.save=1");
		factory.dispose(false);
		factory = new SpamatoFactory(profile.getPath(), defaults.getPath(), "client");

		Iterable<ch.ethz.dcg.spamato.filter.ruleminator.Rule> saved = Ruleminator.getRuleManager().getNameSortedAllRulesIter();
		// Sorted by name, the new rule comes first.
		ch.ethz.dcg.spamato.filter.ruleminator.Rule lottery = saved.iterator().next();
		assertEquals("Lottery", lottery.getName());
		assertEquals(1, lottery.getEvaluationType());
		assertEquals(2, lottery.getConditionsCount());
		assertTrue(lottery.getCondition(1) instanceof BodyCondition);
		// After the restart, the saved body condition makes a mail with "winner" in its body spam.
		assertTrue(factory.getInstance().requestMessage(mail("x@shop.example", "hi", null, false, "you are the winner")));

		// remove it, then add the default rules again: three rules, the lottery rule gone
		Http.request(port, PAGE + "?action=removeRule&index=0", null);
		Http.request(port, PAGE + "?action=addDefaultRules", null);
		Http.request(port, PAGE, "webconfig.save=1");
		int count = 0;
		for (ch.ethz.dcg.spamato.filter.ruleminator.Rule each : Ruleminator.getRuleManager().getAllRulesIter()) {
			assertNotEquals("Lottery", each.getName());
			count++;
		}
		// After the removal and the re-added defaults, four rules are listed, and none is the
		// lottery rule.
		assertEquals(4, count);
	}

	@Test
	public void anEditWithoutAValidRuleIndexShowsTheRuleList() throws Exception {
		// A rule-edit action posted while no rule is being edited must still leave the rule list
		// page working.
		Http.request(port, PAGE + "?action=ruleValueChanged", "name=stale");
		Http page = Http.request(port, PAGE, null);
		assertEquals(200, page.status);
		assertTrue(page.text().contains("Your Rules"));
	}
}

package ch.ethz.dcg.spamato.filter.ruleminator;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.spamato.base.common.filter.AbstractSpamFilter;
import ch.ethz.dcg.spamato.base.common.filter.Decision;
import ch.ethz.dcg.spamato.base.common.filter.FilterProcessResult;
import ch.ethz.dcg.spamato.base.common.filter.FilterResult;
import ch.ethz.dcg.spamato.base.common.filter.PostChecker;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.filter.ruleminator.eval.Evaluator;
import ch.ethz.dcg.spamato.filter.ruleminator.eval.EvaluatorFactory;
import ch.ethz.dcg.spamato.filter.ruleminator.xml.XStreamConfigurator;
import ch.ethz.dcg.spamato.logging.LogFacility;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The rule filter: the first rule that matches a mail gives its result (spam or no spam); when
 * none matches, the result is UNKNOWN. The rules are kept in rules.xml in the plugin dir (the
 * default rules when there is none). It also keeps the known senders: the senders of mails
 * judged ham or revoked are collected, those of mails judged spam or reported removed.
 */
public class Ruleminator extends AbstractSpamFilter implements PostChecker {
	public static final String RULES_FILE = "rules.xml";
	public static final String SENDERS_FILE = "senders.properties";

	private static RuleManager ruleManager;
	private static SenderManager senderManager;

	private final File rulesFile;
	private final XStream xstream;
	private final Logger logger;

	public Ruleminator(PluginContext context, Configuration config) throws IOException {
		super(context);
		logger = LogFacility.getLogger(context);
		// The SenderManager reads these keys on every trust check, so they are set before it is
		// built.
		config.setDefault(SenderManager.TRUST_THRESHOLD, "3");
		config.setDefault(SenderManager.MIN_SENDERS, "10");

		xstream = new XStream();
		// Only classes of this package are built from rules.xml. A file naming any other type
		// fails to read, and the default rules load instead.
		xstream.allowTypesByWildcard(new String[] {"ch.ethz.dcg.spamato.filter.ruleminator.**"});
		XStreamConfigurator.configure(xstream);

		rulesFile = context.getFile(RULES_FILE);
		// rulesFile and xstream must already be set, because loadRuleManager uses both.
		ruleManager = loadRuleManager();
		senderManager = new SenderManager(context.getFile(SENDERS_FILE), config);
	}

	public static RuleManager getRuleManager() {
		return ruleManager;
	}

	public static SenderManager getSenderManager() {
		return senderManager;
	}

	/**
	 * A missing or unreadable rules.xml is logged and falls through to the default rules. Nothing
	 * is written back, so a bad file stays until the next save.
	 */
	private RuleManager loadRuleManager() {
		if (rulesFile.exists()) {
			try {
				Reader in = new InputStreamReader(new FileInputStream(rulesFile), "UTF-8");
				try {
					return (RuleManager) xstream.fromXML(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				LogFacility.logStackTrace(logger, Level.WARNING, e);
			}
		}
		RuleManager defaults = new RuleManager();
		for (Rule rule : defaults.getDefaultRules())
			defaults.addRule(rule);
		return defaults;
	}

	/**
	 * Writes the rules to rules.xml.
	 */
	public void saveRuleManager() {
		// The manager's lock is held for the whole write, so code synchronized on it waits until
		// the file is complete.
		synchronized (ruleManager) {
			try {
				Writer out = new OutputStreamWriter(new FileOutputStream(rulesFile), "UTF-8");
				try {
					xstream.toXML(ruleManager, out);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				LogFacility.logStackTrace(logger, Level.WARNING, e);
			}
		}
	}

	public FilterResult checkMail(Mail mail, boolean isFirstCheck) {
		// Rules are tried in list order and the first match decides, so moving a rule can change
		// the result.
		for (Rule rule : ruleManager.getAllRulesIter()) {
			Evaluator evaluator = EvaluatorFactory.createEvaluator(rule.getEvaluationType(), mail);
			rule.accept(evaluator);
			// A rule result of 1 gives 1.0 (spam); any other result gives 0.0.
			if (evaluator.getResult())
				return new FilterResult(getID(), getName(), rule.getResult() == 1 ? 1.0 : 0.0, "Rule '" + rule.getName() + "' matches.");
		}
		return new FilterResult(getID(), getName(), FilterResult.ResultType.UNKNOWN, "No rule matches.");
	}

	public void reportMail(Mail mail) {
		// The sender loses all its trust at once, however much it had.
		senderManager.removeSender(SenderManager.getSender(mail));
	}

	public void revokeMail(Mail mail) {
		// Each revoke adds 1 to the sender's trust.
		senderManager.addSender(SenderManager.getSender(mail));
	}

	/**
	 * After the first check of a mail, its sender is collected when it is ham and removed when it
	 * is spam.
	 */
	public void handlePostCheck(FilterProcessResult filterProcessResult, Decision decision, boolean firedBefore, boolean finished) {
		// Only the final decision of a mail's first check counts, so rechecking a mail does not
		// raise its sender's trust again.
		if (!finished || !filterProcessResult.isFirstCheck())
			return;
		if (filterProcessResult.getTotalDecision().isSpam())
			reportMail(filterProcessResult.getMail());
		else
			revokeMail(filterProcessResult.getMail());
	}

	public String getPostCheckerID() {
		return getID();
	}

	public String getPostCheckerName() {
		return getName();
	}
}

package ch.ethz.dcg.spamato.base;

import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.spamato.base.common.filter.AbstractSpamFilter;
import ch.ethz.dcg.spamato.base.common.filter.FilterResult;
import ch.ethz.dcg.spamato.factory.common.Mail;

import java.util.ArrayList;
import java.util.List;

/**
 * A test filter: a mail is spam when its body holds the filter's name; a body holding
 * "crash-" + name makes it throw. Its results carry the mail ID as fingerprint, a property and a
 * sub result. It records what it is told.
 */
public class KeywordFilter extends AbstractSpamFilter {
	/**
	 * Entries look like "check 2", "recheck 2" or "report 5". Tests compare the whole list in
	 * order.
	 */
	public final List<String> told = new ArrayList<String>();
	public String userAddress;

	public KeywordFilter(PluginContext context) {
		super(context);
	}

	public FilterResult checkMail(Mail mail, boolean isFirstCheck) {
		told.add((isFirstCheck ? "check " : "recheck ") + mail.getID());
		// This test comes before the spam test, so "crash-viagra" throws even though it also
		// contains "viagra".
		if (mail.getBody().contains("crash-" + getName()))
			throw new IllegalStateException("crashed");
		// A case-sensitive substring match: "cheap viagra" is spam for the filter named viagra.
		boolean spam = mail.getBody().contains(getName());
		FilterResult result = new FilterResult(getID(), getName(), spam ? 1.0 : 0.0);
		// For example "2=true".
		result.setFingerprints(mail.getID() + "=" + spam);
		result.addProperty("keyword", getName());
		// The sub result's ID is the filter ID plus "_word", and it carries the same score.
		result.addSubFilterResult(new FilterResult(getID() + "_word", getName() + " (word)", spam ? 1.0 : 0.0));
		return result;
	}

	public void reportMail(Mail mail) {
		told.add("report " + mail.getID());
	}

	public void revokeMail(Mail mail) {
		told.add("revoke " + mail.getID());
	}

	public void setDefaultUserAddress(String address) {
		userAddress = address;
	}
}

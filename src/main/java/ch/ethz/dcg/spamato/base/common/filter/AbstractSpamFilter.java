package ch.ethz.dcg.spamato.base.common.filter;

import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.spamato.factory.common.Mail;

/**
 * The base of every spam filter plugin. The core finds the filters in the plugin container by this
 * type; a filter is known by the key (ID) and the name of its plugin.
 */
public abstract class AbstractSpamFilter {
	private final PluginContext context;

	protected AbstractSpamFilter(PluginContext context) {
		// The context supplies the filter's ID and name.
		this.context = context;
	}

	public String getID() {
		return context.getKey();
	}

	public String getName() {
		return context.getName();
	}

	/**
	 * Checks a mail; isFirstCheck is false when the user asks for the mail to be checked again.
	 */
	public abstract FilterResult checkMail(Mail mail, boolean isFirstCheck);

	/**
	 * The user reports the mail as spam.
	 */
	public void reportMail(Mail mail) {
	}

	/**
	 * The user takes a report back: the mail is not spam.
	 */
	public void revokeMail(Mail mail) {
	}

	/**
	 * The core calls this for every filter when the user's address is set; the default ignores it.
	 */
	public void setDefaultUserAddress(String address) {
	}
}

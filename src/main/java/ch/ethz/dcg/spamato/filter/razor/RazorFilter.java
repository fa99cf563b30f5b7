/*
 * Adapts the Razor client to the spam filter plugin by delegating each check, report and revoke to
 * RazorMain, always as a one-element mail array. The constructor builds the Razor configuration
 * and the discovery, catalogue and nomination server lists from the plugin context before it
 * creates RazorMain. checkMail never lets an exception escape; it turns a failure into an ERROR
 * result. setDefaultUserAddress seeds Razor credentials once, and recreateMailSource rebuilds a
 * plain message text from a Mail.
 */
package ch.ethz.dcg.spamato.filter.razor;

import ch.ethz.dcg.plugin.Disposable;
import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.spamato.base.common.filter.AbstractSpamFilter;
import ch.ethz.dcg.spamato.base.common.filter.FilterResult;
import ch.ethz.dcg.spamato.base.common.util.StringUtils;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.factory.common.main.Spamato;
import ch.ethz.dcg.spamato.filter.razor.config.CatalogueServerList;
import ch.ethz.dcg.spamato.filter.razor.config.DiscoveryServerList;
import ch.ethz.dcg.spamato.filter.razor.config.NominationServerList;
import ch.ethz.dcg.spamato.filter.razor.config.RazorConfiguration;

public class RazorFilter extends AbstractSpamFilter implements Disposable {
	
	private final CatalogueServerList catServers;
	
	private final RazorMain razorMain;
	private final RazorConfiguration razorConfiguration;
	
	private final NominationServerList nomServers;
	private final DiscoveryServerList disoveryServers;
	 
	private final Spamato spamato;
	
	/**
	 * RazorMain is created last and receives this filter, so the configuration and server-list
	 * fields already hold their values when its constructor runs.
	 */
	public RazorFilter(final PluginContext context, final Spamato spamato) {
		super(context);
		this.spamato = spamato;
		
		this.razorConfiguration = new RazorConfiguration(context.getConfiguration("agent.config"));
		this.disoveryServers = new DiscoveryServerList(context);
		this.catServers = new CatalogueServerList(context);
		this.nomServers = new NominationServerList(context);
		this.razorMain = new RazorMain(this, spamato);
	}

	public FilterResult checkMail(Mail mail, boolean isFirstCheck) {
		try{
			// checkMails works on arrays, so the single mail is wrapped and the first entry of the
			// result is its verdict.
			FilterResult[] results = this.razorMain.checkMails(new Mail[]{mail});
			return results[0];
		} catch (Exception e){
			// Any exception, including one from an empty result array, ends up here and becomes an
			// ERROR result instead of propagating to the caller.
			e.printStackTrace();
			FilterResult filterResult = new FilterResult(getID(), getName() , FilterResult.ResultType.ERROR);
			StringBuffer comment = new StringBuffer();
			comment.append(ErrorStrings.FAILED_CONNECTION);
			comment.append("\n");
			comment.append("<p>\n");
			// Tabs become four &nbsp; so indentation in the exception text survives in the HTML
			// comment.
			comment.append(e.toString().replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;"));
			comment.append("\n</p>\n");
			filterResult.setComment(comment.toString());
			// The short failure text is also stored as a property, apart from the HTML comment
			// that carries the exception details.
			filterResult.addProperty(FilterResult.Properties.ERROR.getText(), ErrorStrings.FAILED_CONNECTION);
			return filterResult;
		}
	}

	public void reportMail(Mail mail) {
		this.razorMain.reportIt(new Mail[]{mail});
	}

	public void revokeMail(Mail mail) {
		this.razorMain.revokeIt(new Mail[]{mail});
	}
	
	public void setDefaultUserAddress(String mailAddress){
		if (mailAddress == null) {
			// The user configuration has not been set up yet.
			// We don't want to write default information into the configuration
			// now.
			return;
		}
		RazorConfiguration config = RazorConfiguration.getInstance();
		
		/*
		 * Has the configuration already been set up? We indicate this by
		 * checking whether a user has been set.
		 */
		if (config.getValue("username") == null) {
			String username = "spamato://" + mailAddress;
			String password = StringUtils.getRandomString(64);
			config.setValue("username", username);
			config.setValue("password", password);
		}
	}
	
	public interface ErrorStrings{
		public static final String FAILED_CONNECTION = "Razor server not reachable or connection failed!";
	}
	

	/**
	 * Without a usable header (null or "N/A"), a minimal From/To/Subject/Date header is
	 * synthesized. Otherwise the original header lines are copied, except Content-* headers and
	 * their folded continuations. The appended Content-Type and 7bit encoding lines therefore
	 * never sit beside the mail's own Content headers.
	 */
	protected static StringBuffer recreateMailSource(Mail mail) {
		StringBuffer sourceCode = new StringBuffer();
		if (mail.getHeader() == null || "N/A".equals(mail.getHeader())) {
			sourceCode.append("From: " + mail.getFrom() + "\n");
			sourceCode.append("To: " + mail.getTo() + "\n");
			sourceCode.append("Subject: " + mail.getSubject() + "\n");
			sourceCode.append("Date: " + mail.getSentOn() + "\n");
		} else {
			String header = mail.getHeader().trim() + "\n";
			String[] lines = header.split("\r?\n");
			// a folded Content-* header goes on in the lines that start with white space
			boolean content = false;
			for (int i = 0; i < lines.length; i++) {
				// For example, with the lines Content-Type: multipart/mixed; then a tab-indented
				// boundary line, then X-A: 1, the first two are dropped and X-A is kept.
				if (lines[i].startsWith("Content-") || (content && (lines[i].startsWith(" ") || lines[i].startsWith("\t")))) {
					content = true;
					continue;
				}
				// Any line that is neither a Content-* header nor its continuation ends the
				// folding, so later indented lines are copied again.
				content = false;
				sourceCode.append(lines[i] + "\n");
			}
		}
		sourceCode.append("Content-Type: ");
		if (mail.isHTMLEncoding()) {
			sourceCode.append("text/html;\n");
		} else {
			sourceCode.append("text/plain;\n");
		}
		sourceCode.append("Content-Transfer-Encoding: 7bit\n");
		// The empty line separates the rebuilt header from the body.
		sourceCode.append("\n");
		sourceCode.append(mail.getBody());
		return sourceCode;
	}

	public void dispose() {
		this.razorMain.dispose();
	}
	
}

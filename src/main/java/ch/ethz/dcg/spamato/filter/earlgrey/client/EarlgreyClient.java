/*
 * Acts as a collaborative spam filter client: it pulls the URLs out of a mail body, asks a remote
 * server how other users voted on them, and turns the answer into a spam value of 1.0 or 0.0. The
 * answer is either plain vote counts or voter lists weighted by the trust processor. Results are
 * reused through the activity manager's fingerprint cache, which is keyed by a hash of the mail's
 * bad domains. Reports and revokes are queued on the update worker, which runs the blocking
 * reportMailNow and revokeMailNow; their voter lists feed back into the trust processor. As a
 * pre-checker it consumes registration mails according to the registration state held in
 * configData, and as a post-checker it queues automatic reports of mails finally judged spam.
 */
package ch.ethz.dcg.spamato.filter.earlgrey.client;

import ch.ethz.dcg.plugin.Disposable;
import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.spamato.activity.ActivityManager;
import ch.ethz.dcg.spamato.base.common.filter.AbstractSpamFilter;
import ch.ethz.dcg.spamato.base.common.filter.Decision;
import ch.ethz.dcg.spamato.base.common.filter.FilterProcessResult;
import ch.ethz.dcg.spamato.base.common.filter.FilterResult;
import ch.ethz.dcg.spamato.base.common.filter.PostChecker;
import ch.ethz.dcg.spamato.base.common.filter.PreCheckResult;
import ch.ethz.dcg.spamato.base.common.filter.PreChecker;
import ch.ethz.dcg.spamato.base.common.util.Dialogs;
import ch.ethz.dcg.spamato.base.common.util.StringUtils;
import ch.ethz.dcg.spamato.base.common.util.exception.KeyException;
import ch.ethz.dcg.spamato.base.common.util.exception.ServerCommunicationException;
import ch.ethz.dcg.spamato.base.common.util.mail.MailAddressChecker;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.factory.common.main.Spamato;
import ch.ethz.dcg.spamato.filter.earlgrey.common.msg.SigningException;
import ch.ethz.dcg.spamato.filter.earlgrey.common.msg.data.RequestAnswerObject;
import ch.ethz.dcg.spamato.filter.earlgrey.common.security.RSA;
import ch.ethz.dcg.spamato.filter.earlgrey.common.security.RSAKeyStore;
import ch.ethz.dcg.spamato.logging.LogFacility;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url.URLData;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url.URLMain;
import ch.ethz.dcg.spamato.trooth.client.TroothClientProcessor;
import ch.ethz.dcg.spamato.trooth.client.TroothClientResult;
import ch.ethz.dcg.spamato.trooth.client.VoterList;
import ch.ethz.dcg.spamato.trooth.client.config.TroothClientConfig;
import ch.ethz.dcg.thread.BufferedTaskWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client of the Earlgrey collaborative spam filter.
 */
public class EarlgreyClient extends AbstractSpamFilter implements PreChecker, PostChecker, Disposable {

	/**
	 * User-facing message texts; getValue supplies the same string both as a result comment and as
	 * the value of the ERROR property.
	 */
	public enum Errors {
		NOT_REGISTERED("User is not registered"),
		INVALID_ANSWER("Invalid answer from server received"),
		NO_LINKS("No links in email"),
		SERVER_ERROR("Earlgrey server could not be contacted");

		String value;

		Errors(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

	/**
	 * max age for fingerprint cache entries. If the age of a fingerprint cache
	 * entry is higher than this value, the report servers will be consulted for
	 * new results.
	 */
	private static final int MAX_CACHE_AGE = 10 * 60 * 1000;

	// initial trust value
	// must be high enough to propagate trust
	private static final int TRUST_DEFAULT_VALUE = 100;
	// max possible trust value
	// also: initial raise of trust
	// must be high enough to propagate trust
	private static final int TRUST_MAX_VALUE = 200;
	// simply increase trust this much per spam report
	private static final int TRUST_AWARD_STEPSIZE = 2;
	// every valid report with a controversial opinion will decrease trust by this much
	private static final int TRUST_PUNISH_STEPSIZE = 15;
	// 2 weeks in ms
	private static final long MAX_AGE_OF_ENTRIES_MILLIS = 1209600000;

	/**
	 * The trust processor's config receives this file; the processor is loaded from it in the
	 * constructor and saved to it in dispose.
	 */
	private File trustListFile;
	
	/*
	 * Temporary RSA key store used to decode the key pair received by mail;
	 * deleted once the keys have been stored.
	 */
	public File rsaKeyStoreFile;
	
	
	// use this to disable client if unregistered while clicking on 'register'-menu-button
	private boolean isDisabled = false;

	// local worker thread pool, used by report, revoke and post-filtering
	private BufferedTaskWorker updateWorker;

	private Logger logger;
	/**
	 * Holds the registration state, username, key pair, auto-report flag and the voter thresholds;
	 * every check, report and registration step reads it.
	 */
	private ClientConfig configData;
	private Requester requester;
	private TroothClientProcessor trustProcessor;
	private final Spamato spamato;
	private final ActivityManager activityManager;
	private final URLMain urlMain;

	/**
	 * Constructor.
	 * @param context
	 * @param spamato
	 * @param activityManager
	 * @param urlMain
	 */
	public EarlgreyClient(PluginContext context, Spamato spamato, ActivityManager activityManager, 
			URLMain urlMain) {
		
		super(context);
		
		this.spamato = spamato;
		this.activityManager = activityManager;
		this.urlMain = urlMain;

		this.logger = LogFacility.getLogger(context);
		this.configData = new ClientConfig(context.getDefaultConfiguration());
		this.trustListFile = context.getFile("trust.lst");
		// The requester and handleConfigMail share this same temporary key store path, so the key
		// pair sent back by mail can be decoded with it later.
		this.rsaKeyStoreFile = context.getFile("rsa.key.tmp");
		this.requester = new Requester(rsaKeyStoreFile);

		trustProcessor = new TroothClientProcessor(new TroothClientConfig(TRUST_DEFAULT_VALUE, TRUST_MAX_VALUE,
				TRUST_AWARD_STEPSIZE, TRUST_PUNISH_STEPSIZE, trustListFile, MAX_AGE_OF_ENTRIES_MILLIS));
		// Needs trustProcessor to exist, so it has to follow the construction above.
		loadTrustProcessor();

		// The worker is started here so that reportMail, revokeMail and handlePostCheck can queue
		// tasks right away; dispose stops it.
		updateWorker = new BufferedTaskWorker();
		updateWorker.start();

	}

	/**
	 * Makes at most three attempts; a successful load breaks out at once. After each IOException
	 * it pauses 200 ms and resets the processor, so three failures still leave a freshly reset
	 * processor in use. An interrupt during the pause is ignored.
	 */
	protected void loadTrustProcessor() {
		// Load Trust Processor to internal memory:
		// try to load processor from file, if not there, generate new one.
		int tries = 0;
		while (tries < 3) {
			tries++;
			try {
				trustProcessor.loadFromFile();
				break;
			} catch (IOException e2) {
				try { Thread.sleep(200); } catch (InterruptedException ie) {}
				trustProcessor.reset();
			}
		}
	}

	/**
	 * Main Filter entry point: check Mail for Spam/Ham
	 * 
	 * @param mail
	 * @param firstCheck
	 */
	public FilterResult checkMail(Mail mail, boolean firstCheck) {

		// Everything below depends on this parse: all URLs decide the no-link case, bad domains
		// decide the fingerprint, and distinct URLs are what the server is asked about.
		URLData urlData = urlMain.getURLData(mail.getBody());
		double spamValue;

		// Handle mails without links
		if (urlData.getAllURLs().size() == 0) {
			// A mail with no links at all yields UNKNOWN, not a spam value, and the error text is
			// added as a property. This case is tested before the bad-domain case.
			FilterResult filterResult = new FilterResult(getID(), getName(), FilterResult.ResultType.UNKNOWN, Errors.NO_LINKS.getValue());
			filterResult.addProperty(FilterResult.Properties.ERROR.getText(), Errors.NO_LINKS.getValue());
			return filterResult;
		}

		// Handle mails without foreign URLs
		if (urlData.getBadDomains().size() == 0) {
			// There are links, but none in a bad domain, so the result is a plain 0.0 and the
			// server is not asked.
			return new FilterResult(getID(), getName(), 0.0, "No domain to check.");
		}

		// Generate Fingerprint (used by Spamato global fingerprint cache)
		StringBuilder hashString = new StringBuilder();
		// The fingerprint is the bad domains joined with no separator, in iteration order; for
		// example "a.com" and "b.net" give "a.comb.net", whose String.hashCode is kept as a
		// decimal string.
		for (String domain : urlData.getBadDomains()) hashString.append(domain);
		String hash = String.valueOf(hashString.toString().hashCode());
		// Entries older than MAX_CACHE_AGE (600000 ms, i.e. ten minutes) are not accepted.
		double cachedResult = activityManager.getFromFingerprintCache(getID(), hash, MAX_CACHE_AGE);

		// Check if we already know whether this mail is spam or ham.
		if (cachedResult == 1.0 || cachedResult == 0.0) {
			return new FilterResult(getID(), getName(), cachedResult, "Re-using cached result.");
		}

		try {
			// Try to get current result from server...
			RequestAnswerObject answer = requester.checkMail(urlData.getDistinctURLs());
			// A null answer and a non-OK status are handled alike, as an ERROR result carrying the
			// server error text.
			if (answer == null || answer.getStatusCode() != RequestAnswerObject.STATUS_OK) {
				FilterResult filterResult = new FilterResult(
						getID(),
						getName(),
						FilterResult.ResultType.ERROR,
						Errors.SERVER_ERROR.getValue());
				filterResult.addProperty(FilterResult.Properties.ERROR.getText(), Errors.SERVER_ERROR.getValue());
				return filterResult;
			}

			// When the server sends voter lists, the trust processor weighs the top X voters from
			// the config. Without lists, only the raw report and revoke counts are compared
			// against the simple thresholds.
			if (answer.hasVoterLists()) {
				VoterList voters = new VoterList(answer.getReporters(), answer.getRevokers());
				TroothClientResult trustRes = trustProcessor.evaluateCheck(voters, configData.getTopXVoters2Use());
				spamValue = calculateSpamValue(trustRes);
			} else {
				spamValue = calculateSpamValue(answer.getNrOfReports(), answer.getNrOfRevokes());
			}

			FilterResult filterResult = new FilterResult(getID(), getName(), spamValue);

			// The wording only distinguishes spam from not spam, and the count given is of
			// distinct domains, not only the bad ones.
			if (spamValue == 1.0) {
				filterResult.setComment(String.format("The Earlgrey network thinks that the %1$d distinct domains are spam.",
						urlData.getDistinctDomains().size()));
			} else  {
				filterResult.setComment(String.format("The Earlgrey network thinks that the %1$d distinct domains are ham.",
						urlData.getDistinctDomains().size()));
			}
			filterResult.addProperty("spam.minvoters", String.valueOf(configData.getMinNrOfVoters()));
            filterResult.addProperty("spam.minquota.simple", String.valueOf(configData.getMinQuotaOfVotersSimple()));
            filterResult.addProperty("spam.minquota.controversial", String.valueOf(configData.getMinQuotaOfVotersControversial()));
            filterResult.addProperty("spam.mintopx", String.valueOf(configData.getTopXVoters2Use()));
            // Pairs the fingerprint with the verdict, for example "12345=true", in the same form
            // used for the cache lookup key above.
            filterResult.setFingerprints(hash + "=" + (spamValue == 1.0 ? "true" : "false"));

			return filterResult;

			// Could not reach Earlgrey Server
		} catch (ServerCommunicationException sce) {
			// A communication failure becomes an ERROR result whose comment embeds the exception
			// text as HTML, with each tab replaced by four non-breaking spaces.
			LogFacility.logStackTrace(logger, Level.INFO, sce);
			FilterResult filterResult = new FilterResult(getID(), getName(), FilterResult.ResultType.ERROR);
			StringBuffer comment = new StringBuffer();
			comment.append(Errors.SERVER_ERROR.getValue());
			comment.append("\n");
            comment.append("<p>\n");
			comment.append(sce.toString().replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;"));
			comment.append("\n</p>\n");
			filterResult.setComment(comment.toString());
			filterResult.addProperty(FilterResult.Properties.ERROR.getText(), Errors.SERVER_ERROR.getValue());
			return filterResult;
		}
	}

	/**
	 * calculates the spamValue from the nr of spam vs. ham mails.
	 * @param reporters: nr of spam reports
	 * @param revokers: nr of ham reports
	 * @return spamValue, where 1 is spam and 0 is anything else
	 */
	private double calculateSpamValue(int reporters, int revokers) {
		// Example with minimum voters 3 and a simple quota of 0.5: 2 reports and 1 revoke give a
		// total of 3, which is not below 3, and 2/3 ≈ 0.67 is not below 0.5, so the result is 1.0.
		// A quota exactly equal to the threshold also counts as spam.
		double spamValue = 0;

		int totalVoters = reporters + revokers;

		// no voters => not spam
		if (totalVoters == 0) return 0.0;

		// not enough voters => not spam
		if (totalVoters < configData.getMinNrOfVoters()) return 0.0;

		// less than quota of spam reports => not spam
		if (((double)reporters / totalVoters) < configData.getMinQuotaOfVotersSimple())
			return 0.0;

		// enough voters and enough spam reports => spam
		spamValue = 1.0;

		return spamValue;
	}
	
	/**
	 * Each side's score is its voter count times its weight. For example, 3 reporters of weight 10
	 * give 30 and 1 revoker of weight 20 gives 20, so the quota is 30/50 = 0.6. That is spam if
	 * the controversial quota is 0.6 or lower.
	 */
	private double calculateSpamValue(TroothClientResult trustRes) {
		double spamValue = 0;
		int reportVal = trustRes.getNumberOfReporters() * trustRes.getWeightOfReporters();
		int revokeVal = trustRes.getNumberOfRevokers() * trustRes.getWeightOfRevokers();

		// When both scores are 0, the quota is set to 0 instead of dividing 0 by 0, so a mail
		// without weighted votes is never spam. Otherwise the ratio is computed in float.
		double quota = ((reportVal == 0 && revokeVal == 0) ? 0 : (float) reportVal / (float) (reportVal + revokeVal));

		if (quota >= configData.getMinQuotaOfVotersControversial()) {
			spamValue = 1.0;
		}
		return spamValue;
	}

	/**
	 * Report Mail in a separate thread and return directly
	 * 
	 * @param mail to report
	 */
	public void reportMail(Mail mail) {
		// Returns at once; the worker later calls reportMailNow with this mail.
		updateWorker.add(new ReportTask(this, mail));
	}

	/**
	 * Report Mail synchronously (use only if you know what you are doing, because it may block the calling thread).
	 * 
	 * @param mail to report
	 */
	protected void reportMailNow(Mail mail) {
		// Reports are sent only in the REGISTERED state and while the client has not been disabled
		// by a failed registration; otherwise only a warning is logged.
		if (configData.getRegistrationState() != ClientConfig.RegState.REGISTERED) {
			logger.warning("EarlgreyClient: Report Failed! Reason: not registered (state: " + configData.getRegistrationState() + ")");
			return;
		}
		if (isDisabled) {
			logger.warning("EarlgreyClient: Report Failed! Reason: EarlgreyClient disabled (state: " + configData.getRegistrationState() + ")");
			return;
		}

		URLData urlData = urlMain.getURLData(mail.getBody());

		// Unlike checkMail, a report sends every URL, not just distinct ones, and a mail without
		// URLs sends nothing.
		if (urlData.getAllURLs().size() == 0) return;

		RequestAnswerObject answer;
		try {
			answer = requester.reportMail(urlData.getAllURLs());
		} catch (ServerCommunicationException sce) {
			LogFacility.logStackTrace(logger, Level.INFO, sce);
			logger.warning(getName() + ": Communication Problem: The Earlgrey Server " +
				configData.getServerAddress() + " is unreachable.");
			return;
		} catch (SigningException se) {
			LogFacility.logStackTrace(logger, Level.INFO, se);
			logger.warning(getName() + ": Signing Problem: The report could not be signed. " +
				"May be you have not registered yet?");
			return;
		}

		// A non-OK answer is dropped without logging; only an OK answer with voter lists changes
		// the trust ratings.
		if (answer.getStatusCode() != RequestAnswerObject.STATUS_OK) return;
		// update client voter ratings
		if (answer.hasVoterLists()) {
			VoterList voters = new VoterList(answer.getReporters(), answer.getRevokers());
			trustProcessor.handleReport(voters);
		}
	}

	/**
	 * Revoke Mail in a separate thread and return directly
	 * 
	 * @param mail to revoke
	 */
	public void revokeMail(Mail mail) {
		// Returns at once; the worker later calls revokeMailNow with this mail.
		updateWorker.add(new RevokeTask(this, mail));
	}

	/**
	 * Revoke Mail synchronously (use only if you know what you are doing, because it may block the calling thread).
	 * 
	 * @param mail to revoke
	 */
	protected void revokeMailNow(Mail mail) {
		// Uses the same guards as reportMailNow; only the server call and the trust update
		// (handleRevoke instead of handleReport) differ.
		if (configData.getRegistrationState() != ClientConfig.RegState.REGISTERED) {
			logger.warning("EarlgreyClient: Revoke Failed! Reason: not registered (state: " + configData.getRegistrationState() + ")");
			return;
		}
		if (isDisabled) {
			logger.warning("EarlgreyClient: Revoke Failed! Reason: Earlgrey Client disabled (state: " + configData.getRegistrationState() + ")");
			return;
		}

		URLData urlData = urlMain.getURLData(mail.getBody());

		if (urlData.getAllURLs().size() == 0) return;
		
		RequestAnswerObject answer;
		try {
			answer = requester.revokeMail(urlData.getAllURLs());
		} catch (ServerCommunicationException sce) {
			LogFacility.logStackTrace(logger, Level.INFO, sce);
			logger.warning(getName() + ": Communication Problem: The Earlgrey Server " +
				    configData.getServerAddress() + " is unreachable.");
			return;
		} catch (SigningException se) {
			LogFacility.logStackTrace(logger, Level.WARNING, se);
			logger.warning(getName() + ": Signing Problem: The revoke could not be signed. " +
				"May be you have not registered yet?");
			return;
		}
			
		if (answer.getStatusCode() != RequestAnswerObject.STATUS_OK) return;
		
		// update voter ratings
		if (answer.hasVoterLists()) {
			VoterList voters = new VoterList(answer.getReporters(), answer.getRevokers());
			trustProcessor.handleRevoke(voters);
		}
	}

	/**
	 * set username (only works if not yet registered)
	 * 
	 * @param mailAddress
	 */
	public void setDefaultUserAddress(String mailAddress) {
		// Has an effect only in the NOT_REGISTERED state; it then stores the address and starts
		// registration straight away.
		if (!isUnregistered()) return;
		configData.setUsername(mailAddress);
		registerUser();
	}

	/**
	 * @return true if user is not registered on earlgrey server
	 */
	private boolean isUnregistered() {
		return configData.getRegistrationState() == ClientConfig.RegState.NOT_REGISTERED;
	}
	
	// Make predefined requests --------------------------------------------------
	public void registerUser() {
		// Starts as ERROR, so a communication failure ends in the default branch below, which
		// disables the client.
		Requester.RequestResult newRegResult = Requester.RequestResult.ERROR;
		try {
			 newRegResult = requester.registerNewUser();
		} catch (ServerCommunicationException sce) {
			LogFacility.logStackTrace(logger, Level.INFO, sce);
		}

		switch (newRegResult) {
		case OK:
			Dialogs.showInformationDialog(
					"Registration started", 
					"You will receive an email to verify your\n" +
					"email address in a few minutes.\n" +
					"Please make sure that Spamato is able to check your Inbox."
					);		
			break;
		// Yes leads to a prompt for another address; a given address resets the state to
		// NOT_REGISTERED and registers again recursively, while cancelling leaves the state as it
		// was. No sets AWAITING_CHALLENGE, so the pre-checker starts looking for the challenge
		// mail.
		case WORK_IN_PROGRESS:
			boolean res = Dialogs.showYesNoDialog(
					"Username is already registering",
					"A registration is already in progress for this account.\n" + 
					"It is therefore locked for some hours.\n" +
					"You may want to wait or specify another email address.",
					"Yes, I'll specify another address",
					"No, I'll wait");
			if (res) {
				String title =   "Enter your email address";
				String message = "Spamato uses email addresses to identify users\n" +  
					"who participate in our collaborative filter networks.\n";
				String invalidTitle = "Invalid email address";
				String invalidMessage = "The email address you have entered is invalid!\n\n";
				String cancelTitle = "No email address provided";
				StringBuilder cancelMessage = new StringBuilder();
				cancelMessage.append("You have provided no email address.\n");
				cancelMessage.append("If you decide to register later, you can do this\n");
				cancelMessage.append("on the Spamato configuration pages.");
				
				String mailAddress = MailAddressChecker.askForCorrectEMailAddress(
						title,
						message, 
						invalidTitle, 
						invalidMessage, 
						cancelTitle, 
						cancelMessage.toString());
					
				if (mailAddress != null) {
					configData.setUsername(mailAddress);
					configData.setRegistrationState(ClientConfig.RegState.NOT_REGISTERED);
					registerUser();
				}
			} else {
				configData.setRegistrationState(ClientConfig.RegState.AWAITING_CHALLENGE);
			}
			break;
		case DOUBLE_ACTION:
			askForReregistering();
			break;
		default:
			// something went wrong.
			isDisabled = true;
			Dialogs.showInformationDialog(
					getName() + ": Registration Error",  
					"The address " + configData.getUsername() + " failed to register.\n" + 
					"Check your internet connection and restart Spamato."
					);
			break;
		}
	}

	/**
	 * Yes asks the server to enable the existing account on this machine; only an OK answer
	 * returns silently, while any other result or a communication failure shows an error dialog.
	 * No prompts for another address, as in the WORK_IN_PROGRESS branch.
	 */
	private void askForReregistering() {
		String question =
			"The user <" + configData.getUsername() + "> is already registered.\n\n"
			+ " - If you are reinstalling Spamato or installing it on\n"
			+ "   another machine: enable your account for this machine.\n"
			+ " - If this is the first time you are installing Spamato:\n"
			+ "   You need to specify a different email address.\n\n"
			+ "Do you want to enable the account on this machine?";
		String title = "Username is already taken";
		boolean enable = Dialogs.showYesNoDialog(
				title, 
				question,
				"Yes, enable it",
				"No, specify another email address");

		if (enable) {
			try {
				final Requester.RequestResult res = requester.reregisterExistingUser();
				switch (res) {
				case OK:
					return;
				default:
					break;
				}
			} catch (ServerCommunicationException sce) {
				LogFacility.logStackTrace(logger, Level.INFO, sce);
			}
			Dialogs.showErrorDialog(
				"Enabling failed",
				"Your account could not be enabled on this machine.\n"
						+ "Please try again later by restarting Spamato.");
		} else {
			title =   "Enter your email address";
			String message = "Spamato uses email addresses to identify users\n" +  
				"who participate in our collaborative filter networks.\n";
			String invalidTitle = "Invalid email address";
			String invalidMessage = "The email address you have entered is invalid!\n\n";
			String cancelTitle = "No email address provided";
			StringBuilder cancelMessage = new StringBuilder();
			cancelMessage.append("You have provided no email address.\n");
			cancelMessage.append("If you decide to register later, you can do this\n");
			cancelMessage.append("on the Spamato configuration pages.");
			
			String mailAddress = MailAddressChecker.askForCorrectEMailAddress(
					title,
					message, 
					invalidTitle, 
					invalidMessage, 
					cancelTitle, 
					cancelMessage.toString());
				
			if (mailAddress != null) {
				configData.setUsername(mailAddress);
				configData.setRegistrationState(ClientConfig.RegState.NOT_REGISTERED);
				registerUser();
			}
		}
	}

	private void showRegistrationSuccessful() {
		Dialogs.showInformationDialog(
				"Registration Complete",
				"You have successfully signed up for the Spamato Earlgrey Filter."
			);
	}

	private void showReRegistrationSuccessful() {
		Dialogs.showInformationDialog(
				"Registration Complete",
				"Enabling your account on this machine finished successfully."
		);
	}

	/*
	 * Other stuff
	 ***************************************************************************************/
	public Requester getRequester() {
		return requester;
	}

	/**
	 * Stops the worker first, then saves the trust list. A save failure is only logged, and the
	 * processor is disposed in either case.
	 */
	public void dispose() {
		updateWorker.stopWorker();
		try {
			this.trustProcessor.saveToFile();
		} catch (IOException ioe) {
			LogFacility.logStackTrace(logger, Level.WARNING, ioe);
		}
		this.trustProcessor.dispose();
	}

	// pre-checker: handles config-mails
	public PreCheckResult handlePreCheck(Mail mail, boolean firstCheck) {
		// A config mail is processed here and vetoed. Any exception raised while checking or
		// handling it is logged and yields null instead of a result.
		try {
			boolean veto = isConfigMail(mail);
			if (veto) {
			    handleConfigMail(mail);
			    return new PreCheckResult(getID(), veto, getName(), "Configuration mail found");
			} else {
			    return new PreCheckResult(getID(), veto, getName());
			}
		} catch (Exception e) {
			LogFacility.logStackTrace(logger, Level.WARNING, e);
			return null;
		}
	}

	/**
	 * What counts as a config mail depends on the state: a "Challenge" snippet while awaiting the
	 * challenge, both key snippets while awaiting the key during re-registration, and nothing in
	 * any other state.
	 */
	protected boolean isConfigMail(Mail mail) {
		if (configData.getRegistrationState() == ClientConfig.RegState.AWAITING_CHALLENGE) {
			return (null != StringUtils.snippletParse(mail.getBody(), "Challenge"));
		} else if (configData.getRegistrationState() == ClientConfig.RegState.REREGISTERING_AWAITING_KEY) {
			return (null != StringUtils.snippletParse(mail.getBody(), "Private Key")
					&& null != StringUtils.snippletParse(mail.getBody(), "Public Key"));
		}
		return false;
	}

	// Handle a configuration mail:
	// pass a received challenge to the server, or decode and store a received key pair.
	protected synchronized void handleConfigMail(Mail mail) {
		// Synchronized on the client, so two config mails are never handled at the same time.
		if (configData.getRegistrationState() == ClientConfig.RegState.AWAITING_CHALLENGE) {
			String challengeString = StringUtils.snippletParse(mail.getBody(), "Challenge");
			if (challengeString == null) {
				logger.warning("EarlgreyClient.handleConfigMail: Received config mail with wrong or missing challenge string.\n\n" + mail.toString());
				return;
			}

			try {
				// The success dialog is shown only if enabling throws neither exception; either
				// failure is just logged.
				requester.enableUser(challengeString);
				showRegistrationSuccessful();
			} catch (ServerCommunicationException sce) {
				LogFacility.logStackTrace(logger, Level.INFO, sce);
			} catch (SigningException se) {
				LogFacility.logStackTrace(logger, Level.WARNING, se);
			}
	    } else if (configData.getRegistrationState() == ClientConfig.RegState.REREGISTERING_AWAITING_KEY) {
	    	boolean successFullyCreatedKeys = true;
			String privKey, pubKey;
			String encPrivKey = StringUtils.snippletParse(mail.getBody(), "Private Key");
			String encPubKey = StringUtils.snippletParse(mail.getBody(), "Public Key");

			if (encPrivKey == null || encPubKey == null) {
				logger.warning("EarlgreyClient.handleConfigMail: Received config mail with wrong or missing key data.\n\n" + mail.toString());
				return;
			}

			try {
				// Both keys from the mail are decoded with the key pair in the temporary store,
				// and the stream is closed in finally even if decoding throws.
				InputStream rsaStoreInput = new FileInputStream(rsaKeyStoreFile);
				try {
					RSAKeyStore keyStore = new RSAKeyStore(rsaStoreInput);
					privKey = RSA.decode(encPrivKey, keyStore.getPrivateKey(), keyStore.getPublicKey());
					pubKey = RSA.decode(encPubKey, keyStore.getPrivateKey(), keyStore.getPublicKey());
				} finally {
					rsaStoreInput.close();
				}
			} catch (IOException ioe) {
				privKey = null;
				pubKey = null;
				successFullyCreatedKeys = false;
				LogFacility.logStackTrace(logger, Level.WARNING, ioe);
			}

			// If either key is missing here, the method returns before the delete below, so the
			// temporary key store is kept.
			if (privKey == null || pubKey == null) {
				logger.warning("EarlgreyClient.handleConfigMail: Received config mail with key data, but could not decode it (the decode failed" +
					" because we have the wrong privat key to decode).\n\n" + mail.toString());
				return;
			}

			try {
				// The new keys are stored, the state becomes REGISTERED, and the config is saved
				// in that order. A KeyException stops the sequence and keeps the temporary store.
				configData.setKeyPair(privKey, pubKey);
				configData.setRegistrationState(ClientConfig.RegState.REGISTERED);
				configData.saveToFile();
				showReRegistrationSuccessful();
			} catch (KeyException ke) {
				successFullyCreatedKeys = false;
				LogFacility.logStackTrace(logger, Level.WARNING, ke);
				logger.warning("EarlgreyClient.handleConfigMail: Saving the key to config Data failed in HandleConfigMail of EarlgreyClient.");
			}
			// The temporary key store is deleted only after the keys have been decoded and saved.
			if (successFullyCreatedKeys) rsaKeyStoreFile.delete();
		}
	}

	public String getPreCheckerID() {
		return getID();
	}

	public String getPreCheckerName() {
		return getName();
	}

	/**
	 * An automatic report is queued only once all filters have finished, only for a mail's first
	 * check, and only if the total decision is spam, the user is REGISTERED and auto-report is on.
	 * The disabled flag is checked later, in reportMailNow.
	 */
	public void handlePostCheck(FilterProcessResult filterProcessResult, Decision decision, boolean firedBefore,
			boolean finished) {
		// Do nothing, until all filters are finished
		if(!finished) return;
		
		// Only handle the first check of a mail
		if(!filterProcessResult.isFirstCheck()) return;
		
		// Report filter result to earlgrey server
        if(filterProcessResult.getTotalDecision().isSpam() && configData.getRegistrationState() == ClientConfig.RegState.REGISTERED && configData.isAutoReport()) {
            updateWorker.add(new PostCheckTask(this, filterProcessResult.getMail()));
        }
	}

	public String getPostCheckerID() {
		return getID();
	}

	public String getPostCheckerName() {
		return getName();
	}

}

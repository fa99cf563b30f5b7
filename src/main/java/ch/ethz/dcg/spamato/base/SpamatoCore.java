/*
 * Checks a mail in three phases over plugins looked up in the container on each call. Pre-checkers
 * may veto, which ends the check as not spam. The enabled filters' results are ORed into one
 * decision. Post-checkers then receive the results and the decision. When the activity plugin is
 * present, each step is timed through its RuntimeMonitor. Counters, the user address and
 * per-filter enabled flags live in the plugin Configuration and are saved after each change.
 * Statistics reports go to one background worker, started in the constructor and stopped by
 * dispose().
 */
package ch.ethz.dcg.spamato.base;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.Disposable;
import ch.ethz.dcg.plugin.PluginContainer;
import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.spamato.activity.ActivityManager;
import ch.ethz.dcg.spamato.activity.runtime.RuntimeMonitor;
import ch.ethz.dcg.spamato.activity.runtime.TimeEntry;
import ch.ethz.dcg.spamato.base.common.filter.AbstractSpamFilter;
import ch.ethz.dcg.spamato.base.common.filter.Decision;
import ch.ethz.dcg.spamato.base.common.filter.FilterProcessResult;
import ch.ethz.dcg.spamato.base.common.filter.FilterResult;
import ch.ethz.dcg.spamato.base.common.filter.PostChecker;
import ch.ethz.dcg.spamato.base.common.filter.PreCheckResult;
import ch.ethz.dcg.spamato.base.common.filter.PreChecker;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.factory.common.main.Spamato;
import ch.ethz.dcg.spamato.factory.common.main.SpamatoFactory;
import ch.ethz.dcg.spamato.factory.common.stats.ShortStatResult;
import ch.ethz.dcg.spamato.base.common.util.msg.Message;
import ch.ethz.dcg.spamato.logging.LogFacility;
import ch.ethz.dcg.spamato.stats.common.CommonSettings;
import ch.ethz.dcg.spamato.stats.common.data.CheckStatReport;
import ch.ethz.dcg.spamato.stats.common.data.ReportStatReport;
import ch.ethz.dcg.spamato.stats.common.data.RevokeStatReport;
import ch.ethz.dcg.spamato.stats.common.data.StatDecision;
import ch.ethz.dcg.spamato.stats.common.data.StatReport;
import ch.ethz.dcg.spamato.stats.common.data.StatResult;
import ch.ethz.dcg.spamato.stats.common.msg.MessageConstants;
import ch.ethz.dcg.spamato.stats.common.msg.MessageFactory;
import ch.ethz.dcg.spamato.stats.common.xml.StatXMLObjectInputStream;
import ch.ethz.dcg.spamato.stats.common.xml.StatXMLObjectOutputStream;
import ch.ethz.dcg.thread.AbstractTask;
import ch.ethz.dcg.thread.BufferedTaskWorker;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The core plugin: the Spamato instance behind SpamatoFactory.getInstance(). It runs each mail
 * through the pre-checkers, the enabled filters and the post-checkers found in the plugin
 * container, tells the runtime monitor of the activity plugin (where there is one) how long each
 * of them takes, and keeps the short statistics, the user's address and the disabled filters in its
 * configuration. When statistics.host is set (and the user's address is known), it sends the
 * statistics server a report of each check, report and revoke, on a worker of its own.
 */
public class SpamatoCore implements Spamato, Disposable {
	/**
	 * The counters are kept as decimal strings that increment() parses, with "0" when missing.
	 */
	private static final String CHECKED = "statistics.checked";
	private static final String SPAM = "statistics.spam";
	private static final String REPORTED = "statistics.reported";
	private static final String USER_ADDRESS = "user.address";
	/**
	 * The flag key is this prefix plus the filter's name, not its ID. Only the value "false"
	 * disables a filter, so a filter without a key is enabled.
	 */
	private static final String FILTER_ENABLED_PREFIX = "filter.enabled.";
	private static final String STATISTICS_HOST = "statistics.host";
	/**
	 * Used as both the connect timeout and the read timeout of each statistics connection.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	private final String clientId;
	private final SpamatoFactory factory;
	private final PluginContext context;
	private final Configuration config;
	private final Logger logger;
	/**
	 * A single worker sends the reports, so checks never wait on the network.
	 */
	private final BufferedTaskWorker statisticsWorker = new BufferedTaskWorker();

	public SpamatoCore(String clientId, SpamatoFactory factory, PluginContext context, Configuration config) {
		this.clientId = clientId;
		this.factory = factory;
		this.context = context;
		this.config = config;
		this.logger = LogFacility.getLogger(context);
		// While the host is empty, sendsStatistics() is false and nothing is sent.
		config.setDefault(STATISTICS_HOST, "");
		statisticsWorker.start();
	}

	public void dispose() {
		statisticsWorker.stopWorker();
	}

	private boolean sendsStatistics() {
		return config.get(STATISTICS_HOST).length() > 0 && getUserMailAddress() != null;
	}

	/**
	 * Sends a report to the statistics server on the worker; a failure is logged.
	 */
	private void sendStatistics(final StatReport report) {
		// The host is read when the report is queued, so a later change of the setting does not
		// redirect it.
		final String host = config.get(STATISTICS_HOST);
		statisticsWorker.add(new AbstractTask() {
			public void doTask() {
				try (Socket socket = new Socket()) {
					// Each report opens its own connection to the fixed port, and the
					// try-with-resources closes it.
					socket.connect(new InetSocketAddress(host, CommonSettings.PORT), TIMEOUT_MILLIS);
					socket.setSoTimeout(TIMEOUT_MILLIS);
					StatXMLObjectOutputStream out = new StatXMLObjectOutputStream(socket.getOutputStream());
					out.writeObject(MessageFactory.createStatReportMessage(report));
					out.flush();
					// The code waits for one answer object. Anything other than a Message of type
					// OK is logged as a refusal. Whether it is refused or fails, the report is
					// dropped without a retry.
					Object answer = new StatXMLObjectInputStream(socket.getInputStream()).readObject();
					if (!(answer instanceof Message) || !MessageConstants.Server.OK.equals(((Message) answer).getType()))
						logger.warning("The statistics server " + host + " refused the " + report.getClass().getSimpleName());
				} catch (Exception e) {
					logger.warning("Unable to send the statistics to " + host + ": " + e);
				}
			}
		});
	}

	private PluginContainer getContainer() {
		return factory.getContainer();
	}

	public Collection<?> getFilters() {
		return getContainer().find(AbstractSpamFilter.class);
	}

	/**
	 * The filters that are not disabled.
	 */
	private Collection<AbstractSpamFilter> getEnabledFilters() {
		// A new list is built on each call, in the order getFilters() returns.
		Collection<AbstractSpamFilter> filters = new ArrayList<AbstractSpamFilter>();
		for (Object filter : getFilters()) {
			if (isEnabled((AbstractSpamFilter) filter))
				filters.add((AbstractSpamFilter) filter);
		}
		return filters;
	}

	/**
	 * A pre- or post-checker takes part unless it is a disabled filter.
	 */
	private boolean isEnabledChecker(Object checker) {
		return !(checker instanceof AbstractSpamFilter) || isEnabled((AbstractSpamFilter) checker);
	}

	public boolean requestMessage(Mail mail) {
		// Only a first check adds to the checked and spam counters.
		return check(mail, true);
	}

	public boolean rerequestMessage(Mail mail) {
		return check(mail, false);
	}

	private boolean check(Mail mail, boolean firstCheck) {
		// Without an activity plugin the monitor is null, and start() and stop() then do nothing.
		ActivityManager activity = (ActivityManager) getContainer().findFirst(ActivityManager.class);
		RuntimeMonitor monitor = (activity == null ? null : activity.getProcessMonitor());

		for (Object checker : getContainer().find(PreChecker.class)) {
			if (!isEnabledChecker(checker))
				continue;
			PreChecker preChecker = (PreChecker) checker;
			PreCheckResult preCheck;
			TimeEntry time = start(monitor, RuntimeMonitor.PRECHECK, preChecker.getPreCheckerID(), preChecker.getPreCheckerName(), mail);
			// The finally block stops the timer even if the pre-checker throws. That exception is
			// not caught, so it leaves check().
			try {
				preCheck = preChecker.handlePreCheck(mail, firstCheck);
			} finally {
				stop(time);
			}
			// A null result means no veto. A veto returns false before any filter runs: no counter
			// changes, and no post-check or report follows.
			if (preCheck != null && preCheck.isVeto()) {
				logger.info("The check of mail " + mail.getID() + " ends with the veto of " + preChecker.getPreCheckerName());
				return false;
			}
		}

		Collection<FilterResult> results = new ArrayList<FilterResult>();
		Collection<String> filterIDs = new ArrayList<String>();
		boolean spam = false;
		for (AbstractSpamFilter filter : getEnabledFilters()) {
			// The ID is recorded before the filter runs, so a filter that fails is still listed as
			// enabled.
			filterIDs.add(filter.getID());
			FilterResult result;
			TimeEntry time = start(monitor, RuntimeMonitor.FILTER, filter.getID(), filter.getName(), mail);
			try {
				result = filter.checkMail(mail, firstCheck);
			} catch (Throwable t) {
				LogFacility.logStackTrace(logger, Level.WARNING, t);
				result = new FilterResult(filter.getID(), filter.getName(), FilterResult.ResultType.ERROR, t.toString());
				result.addProperty(FilterResult.Properties.ERROR.getText(), t.toString());
			} finally {
				stop(time);
			}
			results.add(result);
			// One spam result is enough: results 0.2, 0.7 and ERROR give spam, because 0.7 >= 0.5.
			// With no enabled filters, spam stays false.
			spam |= result.isSpam();
		}

		HashMap<String, String> properties = new HashMap<String, String>();
		// For filters "a" and "b" this is "a,b"; it is empty when no filter is enabled.
		properties.put("filters.enabled", String.join(",", filterIDs));
		Decision decision = new Decision(context.getKey(), spam, properties);
		FilterProcessResult processResult = new FilterProcessResult(mail, firstCheck, results, decision);
		for (Object checker : getContainer().find(PostChecker.class)) {
			if (!isEnabledChecker(checker))
				continue;
			PostChecker postChecker = (PostChecker) checker;
			TimeEntry time = start(monitor, RuntimeMonitor.POSTCHECK, postChecker.getPostCheckerID(), postChecker.getPostCheckerName(), mail);
			try {
				// The call always passes firedBefore false and finished true: one call per check,
				// after all filters have answered. ActivityManager learns fingerprints only when
				// finished is true.
				postChecker.handlePostCheck(processResult, decision, false, true);
			} catch (Throwable t) {
				LogFacility.logStackTrace(logger, Level.WARNING, t);
			} finally {
				stop(time);
			}
		}

		if (sendsStatistics()) {
			CheckStatReport report = new CheckStatReport(getUserMailAddress(), clientId, mail.getID(), new StatDecision(factory, decision),
					firstCheck);
			report.addStatDecision(new StatDecision(factory, decision));
			// Error results are included, so the server also sees the filters that failed.
			for (FilterResult result : results)
				report.addStatResult(new StatResult(factory, result));
			sendStatistics(report);
		}

		if (firstCheck) {
			// increment() reads and then writes, so the lock on config keeps concurrent checks
			// from losing a count.
			synchronized (config) {
				increment(CHECKED);
				if (spam)
					increment(SPAM);
				config.save();
			}
		}
		return spam;
	}

	private static TimeEntry start(RuntimeMonitor monitor, int phase, String id, String name, Mail mail) {
		// A null monitor gives a null entry, and stop() skips it.
		return (monitor == null ? null : monitor.start(phase, id, name, mail.getID()));
	}

	private static void stop(TimeEntry time) {
		if (time != null)
			time.updateTime();
	}

	private void increment(String key) {
		// "41" becomes "42" and a missing key becomes "1". A value that is not a number throws
		// NumberFormatException.
		config.set(key, String.valueOf(Integer.parseInt(config.get(key, "0")) + 1));
	}

	public void reportMessage(Mail mail) {
		// Only enabled filters learn the report. A filter's failure is logged, and REPORTED still
		// rises even if every filter fails.
		for (AbstractSpamFilter filter : getEnabledFilters()) {
			try {
				filter.reportMail(mail);
			} catch (Throwable t) {
				LogFacility.logStackTrace(logger, Level.WARNING, t);
			}
		}
		synchronized (config) {
			increment(REPORTED);
			config.save();
		}
		if (sendsStatistics())
			sendStatistics(new ReportStatReport(getUserMailAddress(), clientId, mail.getID(), mail, true));
	}

	public void revokeMessage(Mail mail) {
		// Unlike reporting, revoking changes no counter.
		for (AbstractSpamFilter filter : getEnabledFilters()) {
			try {
				filter.revokeMail(mail);
			} catch (Throwable t) {
				LogFacility.logStackTrace(logger, Level.WARNING, t);
			}
		}
		if (sendsStatistics())
			sendStatistics(new RevokeStatReport(getUserMailAddress(), clientId, mail.getID()));
	}

	public ShortStatResult getShortStatistics() {
		synchronized (config) {
			// The three counters are read under one lock, so they match each other.
			return new ShortStatResult(Integer.parseInt(config.get(CHECKED, "0")), Integer.parseInt(config.get(SPAM, "0")),
					Integer.parseInt(config.get(REPORTED, "0")));
		}
	}

	public void setUserMailAddress(String validMailAddress) {
		config.set(USER_ADDRESS, validMailAddress);
		config.save();
		// The address goes to every filter, enabled or not, after it is saved.
		for (Object filter : getFilters())
			((AbstractSpamFilter) filter).setDefaultUserAddress(validMailAddress);
	}

	public String getUserMailAddress() {
		return config.get(USER_ADDRESS);
	}

	public String getClientIdentifier() {
		return clientId;
	}

	/**
	 * A filter that the container holds is enabled unless it was disabled; an unknown name is not.
	 */
	public boolean isFilterEnabled(String filterName) {
		AbstractSpamFilter filter = findFilter(filterName);
		// An unknown name gives false.
		return filter != null && isEnabled(filter);
	}

	private boolean isEnabled(AbstractSpamFilter filter) {
		return !"false".equals(config.get(FILTER_ENABLED_PREFIX + filter.getName()));
	}

	public void disableFilter(String filterName) {
		setFilterEnabled(filterName, false);
	}

	public void enableFilter(String filterName) {
		setFilterEnabled(filterName, true);
	}

	private void setFilterEnabled(String filterName, boolean enabled) {
		// An unknown name is ignored and nothing is stored.
		if (findFilter(filterName) == null)
			return;
		config.set(FILTER_ENABLED_PREFIX + filterName, String.valueOf(enabled));
		config.save();
	}

	private AbstractSpamFilter findFilter(String filterName) {
		// When two filters share a name, the first in getFilters() order is used.
		for (Object filter : getFilters()) {
			if (((AbstractSpamFilter) filter).getName().equals(filterName))
				return (AbstractSpamFilter) filter;
		}
		return null;
	}
}

package ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.client;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.config.MemoryConfiguration;
import ch.ethz.dcg.spamato.filter.earlgrey.client.ClientConfig;
import ch.ethz.dcg.spamato.filter.earlgrey.client.Requester;
import ch.ethz.dcg.spamato.filter.earlgrey.common.msg.data.RequestAnswerObject;
import ch.ethz.dcg.spamato.stats.server.StatServerSettings;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url.URLData;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url.URLMain;

/**
 * Asks the Earlgrey server, through the filter's Requester, who reported and revoked the URLs of
 * a reported mail. The server is earlgrey.server and earlgrey.port of the statistics server's
 * settings (the filter's defaults where they are not set). A mail is spam when the filter's
 * default rule says so: at least two voters, of whom at least 51% reported.
 */
public class EarlgreyClient {
	private static ClientConfig config;

	private final URLMain urlMain;
	private final Requester requester = new Requester(null);

	public EarlgreyClient(URLMain urlMain) {
		this.urlMain = urlMain;
		synchronized (EarlgreyClient.class) {
			if (config == null) {
				Configuration settings = new MemoryConfiguration();
				settings.set("VERSION", "0.99");
				if (StatServerSettings.getInstance().getSetting("earlgrey.server") != null)
					settings.set("SERVER", StatServerSettings.getInstance().getSetting("earlgrey.server"));
				if (StatServerSettings.getInstance().getSetting("earlgrey.port") != null)
					settings.set("PORT", StatServerSettings.getInstance().getSetting("earlgrey.port"));
				config = new ClientConfig(settings) {
				};
			}
		}
	}

	/** The verdict on the URLs of the body; null for a body without URLs or an unreachable server. */
	public EarlgreyResult checkMail(String body) {
		URLData urls = urlMain.getURLData(body);
		if (urls.getDistinctURLs().isEmpty())
			return null;
		try {
			RequestAnswerObject answer = requester.checkMail(urls.getDistinctURLs());
			if (answer.getStatusCode() != RequestAnswerObject.STATUS_OK)
				return null;
			int voters = answer.getNrOfReports() + answer.getNrOfRevokes();
			boolean spam = voters >= config.getMinNrOfVoters()
					&& (double) answer.getNrOfReports() / voters >= config.getMinQuotaOfVotersSimple();
			return new EarlgreyResult(spam ? 1 : 0, "reports=" + answer.getNrOfReports() + " revokes=" + answer.getNrOfRevokes() + " urls="
					+ urls.getDistinctURLs());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

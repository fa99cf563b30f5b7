package ch.ethz.dcg.spamato.stats.server.process.handler.collaborative;

import ch.ethz.dcg.spamato.stats.server.process.handler.CollaborativeLogger;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.client.EarlgreyClient;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.client.EarlgreyResult;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url.URLMain;

/**
 * Checks the mail text with an EarlgreyClient built from the given URLMain. It logs the result and
 * the info text under the EARLGREY filter ID.
 */
public class EarlgreyTask extends CollaborativeTask {


	int reportID;
	String mail;
	
	EarlgreyClient earlgreyFilter;
	
	public EarlgreyTask(URLMain urlMain,int reportID, String mail) {
		this.reportID=reportID;
		this.mail=mail;
		// A new client is built per task, sharing only the URLMain passed in.
		earlgreyFilter = new EarlgreyClient(urlMain);
	}

	public void doTask() {
		try {
			EarlgreyResult result = earlgreyFilter.checkMail(mail);
			// A null result means nothing is logged for this report.
			if(result == null) return;
			logResult(reportID,CollaborativeLogger.FILTER_ID.EARLGREY.getID(),result.getResult());
			logInfo(reportID,CollaborativeLogger.FILTER_ID.EARLGREY.getID(),result.getInfo());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

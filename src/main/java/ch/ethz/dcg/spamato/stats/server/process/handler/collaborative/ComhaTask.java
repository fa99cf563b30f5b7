package ch.ethz.dcg.spamato.stats.server.process.handler.collaborative;

import ch.ethz.dcg.spamato.stats.server.process.handler.CollaborativeLogger;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.comha.ComhaFilter;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.comha.ComhaResult;

/**
 * Checks the mail text with its own ComhaFilter. It logs the numeric result and the info text
 * under the COMHA filter ID for this report.
 */
public class ComhaTask extends CollaborativeTask {

	int reportID;
	String mail;
	
	ComhaFilter comhaFilter;
	
	public ComhaTask(int reportID, String mail) {
		this.reportID=reportID;
		this.mail=mail;
		comhaFilter = new ComhaFilter();
	}

	public void doTask() {
		try {
			ComhaResult result = comhaFilter.checkMail(mail);
			// A null result means nothing is logged for this report.
			if(result == null) return;
			logResult(reportID,CollaborativeLogger.FILTER_ID.COMHA.getID(),result.getResult());
			logInfo(reportID,CollaborativeLogger.FILTER_ID.COMHA.getID(),result.getInfo());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

package ch.ethz.dcg.spamato.stats.server.process.handler.collaborative;

import ch.ethz.dcg.spamato.stats.server.process.handler.CollaborativeLogger;

import java.io.File;

/**
 * Runs data/server/pyzor.sh on the mail file and scores it by the exit status alone. It stores the
 * script's output file, with the ".pyzor" suffix, as the info text.
 */
public class PyzorTask extends CollaborativeTask {

	int reportID;
	File mailFile;
	
	public PyzorTask( int reportID, File mailFile) {
		this.reportID=reportID;
		this.mailFile=mailFile;
	}

	public void doTask() {
		try {
			String input = mailFile.getPath();
			String output = mailFile.getPath()+".pyzor";
			
			Process p = startScript("data/server/pyzor.sh", input, output);
			int exitValue = p.waitFor();
			
			// Exit status 0 is logged as 1 (spam); any other status is logged as 0.
			logResult(reportID,CollaborativeLogger.FILTER_ID.PYZOR.getID(),(exitValue==0)?1:0);
			logInfoFromFile(reportID,CollaborativeLogger.FILTER_ID.PYZOR.getID(),output);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

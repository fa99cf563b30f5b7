package ch.ethz.dcg.spamato.stats.server.process.handler.collaborative;

import ch.ethz.dcg.spamato.stats.server.process.handler.CollaborativeLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Runs data/server/razor.sh on the mail file and scans its report, with the ".razor" suffix, for
 * two kinds of spam lines. It logs the overall result and the report text under RAZOR, then each
 * kind under its own filter ID.
 */
public class RazorTask extends CollaborativeTask {

	int reportID;
	File mailFile;
	
	public RazorTask(int reportID, File mailFile) {
		this.reportID=reportID;
		this.mailFile=mailFile;
	}

	public void doTask() {
		try {
			String input = mailFile.getPath();
			String output = mailFile.getPath()+".razor";
			
			Process p = startScript("data/server/razor.sh", input, output);
			// Waiting ensures the report is fully written before it is read; the exit code is
			// ignored.
			p.waitFor();

			boolean ephemeralSpam = false, whiplashSpam = false;
			BufferedReader in = new BufferedReader( new FileReader(output) );
			for(String line = null; (line = in.readLine()) != null; ){
				// Both texts must be on the same line; " e=4 " with spaces around it does not
				// match, for example, " e=40 ".
				if(line.contains( " e=4 " ) && line.contains("Is spam")) ephemeralSpam=true;
				if(line.contains( " e=8 " ) && line.contains("Is spam")) whiplashSpam=true;
			}
			in.close();
			
			// Example: a line with " e=8 " and "Is spam" alone gives overall 1, ephemeral 0,
			// whiplash 1.
			boolean overallSpam = ephemeralSpam || whiplashSpam;
//logs the overall filter result and adds the reporting file in the info of RAZOR
			logResult(reportID,CollaborativeLogger.FILTER_ID.RAZOR.getID(),overallSpam ? 1 : 0);
			logInfoFromFile(reportID,CollaborativeLogger.FILTER_ID.RAZOR.getID(),output);

//logs the specific filter results
			logResult(reportID,CollaborativeLogger.FILTER_ID.RAZOR_EPHEMERAL.getID(),ephemeralSpam ? 1 : 0);
			logResult(reportID,CollaborativeLogger.FILTER_ID.RAZOR_WHIPLASH.getID(),whiplashSpam ? 1 : 0);
			
			
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

package ch.ethz.dcg.spamato.stats.server.process.handler.collaborative;

import ch.ethz.dcg.spamato.stats.server.process.handler.CollaborativeLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Runs data/server/dcc.sh on the mail file, which writes its report to a file with the ".dcc"
 * suffix next to it. The task then scans that report for three markers. It logs the overall result
 * with the report text under DCC, then one result per marker.
 */
public class DCCTask extends CollaborativeTask {

	int reportID;
	File mailFile;
	
	public DCCTask(int reportID, File mailFile) {
		this.reportID=reportID;
		this.mailFile=mailFile;
	}

	public void doTask() {
		try {
			String input = mailFile.getPath();
			String output = mailFile.getPath()+".dcc";
			
			Process p = startScript("data/server/dcc.sh", input, output);
			// Waiting makes sure the report file is complete before it is read; the exit code is
			// not used.
			p.waitFor();

			boolean bodySpam = false, fuzzy1Spam = false, fuzzy2Spam = false;
			BufferedReader in = new BufferedReader( new FileReader(output) );
			for(String line = null; (line = in.readLine()) != null; ){
				// A marker may appear on any line; once set, a flag stays true.
				if(line.contains( "Body=many" )) bodySpam=true;
				if(line.contains( "Fuz1=many" )) fuzzy1Spam=true;
				if(line.contains( "Fuz2=many" )) fuzzy2Spam=true;
			}
			in.close();
			
			// Example: if only "Fuz2=many" appears, overall is 1, body 0, fuzzy1 0 and fuzzy2 1.
			boolean overallSpam = bodySpam | fuzzy1Spam | fuzzy2Spam;
			
//logs the overall filter result and adds the reporting file in the info of DCC
			logResult(reportID,CollaborativeLogger.FILTER_ID.DCC.getID(),overallSpam ? 1 : 0);
			logInfoFromFile(reportID,CollaborativeLogger.FILTER_ID.DCC.getID(),output);
			
//logs the specific filter results
			logResult(reportID,CollaborativeLogger.FILTER_ID.DCC_BODY.getID(),bodySpam ? 1 : 0);
			logResult(reportID,CollaborativeLogger.FILTER_ID.DCC_FUZZY1.getID(),fuzzy1Spam ? 1 : 0);
			logResult(reportID,CollaborativeLogger.FILTER_ID.DCC_FUZZY2.getID(),fuzzy2Spam ? 1 : 0);
						
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

package ch.ethz.dcg.spamato.stats.server.process.handler.collaborative;

import ch.ethz.dcg.spamato.db.utils.DBThread;
import ch.ethz.dcg.spamato.db.utils.SQLUtils;
import ch.ethz.dcg.thread.AbstractTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Base for tasks that run one spam checker on a reported mail. It stores the 0/1 outcome in
 * collaborative_results and the detail text in collaborative_infos, both keyed by report ID and
 * filter ID. The logging helpers use the current thread's SQLUtils, so they must run on a
 * DBThread. Their errors are printed and swallowed.
 */
public abstract class CollaborativeTask extends AbstractTask {

	/**
	 * Starts a checker script on the mail file. The script writes its report into the output
	 * file; what it prints is not needed.
	 */
	protected static Process startScript(String script, String input, String output) throws IOException {
		// Standard error is merged into the discarded standard output, so the child never blocks
		// on a full, unread pipe.
		Process p = new ProcessBuilder(script, input, output).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Closing stdin gives the script end of input at once.
		p.getOutputStream().close();
		return p;
	}
	
	public void logResult(int reportID, int filterID, int result){
		DBThread thread = (DBThread) Thread.currentThread();
		SQLUtils sqlUtils = thread.getSQLUtils();	
		try {
			String query = "INSERT INTO collaborative_results VALUES(?,?,?)";
			sqlUtils.submitUpdate( query, new Object[]{reportID, filterID, result} );
		} catch( Exception e){	e.printStackTrace();}
	}
	
	public void logInfo(int reportID, int filterID, String info){
		DBThread thread = (DBThread) Thread.currentThread();
		SQLUtils sqlUtils = thread.getSQLUtils();
		
		try {

			String query = "INSERT INTO collaborative_infos VALUES(?,?,?)";
			sqlUtils.submitUpdate( query, new Object[]{reportID, filterID, info} );
		} catch( Exception e){	e.printStackTrace();}
	}
	
	
	public void logInfoFromFile( int reportID, int filterID, String fileName){
		try{
			File inFile = new File(fileName);
			FileInputStream in = new FileInputStream( inFile );
			// The buffer is sized to the file length at open time, cast to int.
			byte[] buffer = new byte[(int) inFile.length()];
			int bytesRead = 0;
			// A single read may return fewer bytes, so the loop repeats until the file length is
			// reached.
			while (bytesRead != inFile.length()) {
				bytesRead += in.read(buffer, bytesRead, (int) inFile.length() - bytesRead);
			}
			in.close();
			
			// The bytes are decoded with the platform default charset.
			logInfo(reportID, filterID, new String(buffer));
			
		}catch(Exception e){e.printStackTrace();}
	
	}
}

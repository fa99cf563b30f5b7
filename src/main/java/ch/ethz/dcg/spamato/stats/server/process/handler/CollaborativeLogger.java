/*
 * Passes reports from the four listed client IDs to external collaborative spam checks.
 * handleStatReport keeps only ReportStatReports and writes the raw mail source to a per-day
 * folder. It then queues five tasks, each on its own pool of size 1: two get the mail body and
 * three get the written file. Pool threads are DBThreads from createThread, and all EarlgreyTasks
 * share one URLMain.
 */
package ch.ethz.dcg.spamato.stats.server.process.handler;

import ch.ethz.dcg.spamato.db.utils.DBThread;
import ch.ethz.dcg.spamato.stats.common.data.ReportStatReport;
import ch.ethz.dcg.spamato.stats.server.StatServerSettings;
import ch.ethz.dcg.spamato.stats.server.data.ServerStatReport;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.ComhaTask;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.DCCTask;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.EarlgreyTask;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.PyzorTask;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.RazorTask;
import ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.url.URLMain;
import ch.ethz.dcg.thread.BufferedThreadPool;
import ch.ethz.dcg.thread.TaskThread;
import ch.ethz.dcg.thread.TaskThreadFactory;
import ch.ethz.dcg.thread.ThreadPool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;

public class CollaborativeLogger implements StatisticHandler, TaskThreadFactory{

	public static final String CLIENT_ID_S4T_99  = "s4t_0.99";
	public static final String CLIENT_ID_S4T_99B = "s4t_0.99b";
	public static final String CLIENT_ID_S4X_99  = "s4x_0.99";
	public static final String CLIENT_ID_S4X_99B = "s4x_0.99b";

	/**
	 * Fixed numeric ids for the collaborative checks, read through getID; for example, PYZOR gives
	 * 7.
	 */
	public static enum FILTER_ID {
		COMHA(1),
		EARLGREY(2),
		DCC(3),
		DCC_BODY(4),
		DCC_FUZZY1(5),
		DCC_FUZZY2(6),
		PYZOR(7),
		RAZOR(8),
		RAZOR_EPHEMERAL(9),
		RAZOR_WHIPLASH(10);

		int id;

		FILTER_ID(int id) {
			this.id = id;
		}

		public int getID() {
			return id;
		}
	}

	//TODO find out which queues can be concurrent
	BufferedThreadPool comhaQueue = new BufferedThreadPool(this,1);
	BufferedThreadPool earlgreyQueue = new BufferedThreadPool(this,1);
	BufferedThreadPool dccQueue = new BufferedThreadPool(this,1);
	BufferedThreadPool pyzorQueue = new BufferedThreadPool(this,1);
	BufferedThreadPool razorQueue = new BufferedThreadPool(this,1);
	URLMain urlMain = new URLMain();

	public void handleStatReport(ServerStatReport statReport) {
		if(!(statReport.getClientStatReport() instanceof ReportStatReport)) {
			return;
		}

		ReportStatReport reportReport = (ReportStatReport) statReport.getClientStatReport();
		String clientID = reportReport.getClientID();

		if(!(clientID.equals(CLIENT_ID_S4T_99) || clientID.equals(CLIENT_ID_S4T_99B) || clientID.equals(CLIENT_ID_S4X_99) || clientID.equals(CLIENT_ID_S4X_99B))) {
			//not our clientID
			return;
		}

		String fileName = reportReport.getMailID()+".mail";
		String mail = reportReport.getMail().getSourceCode();
		String body = reportReport.getMail().getBody();


		try
		{
			//write the mail to a file for checks that need a file name (pyzor fex)
			File mailFolder = new File(String.format("mails/%1$tY-%1$tm-%1$td",new Date(System.currentTimeMillis())));
			// The folder name is the handling time as zero-padded year-month-day; mkdirs creates
			// it on first use and leaves an existing folder alone.
			mailFolder.mkdirs();
			File mailFile = new File(mailFolder,fileName);
			// Comparing canonical paths rejects a mail ID whose file would resolve outside the day
			// folder, such as one containing "../". The trailing separator stops a sibling folder
			// that shares the prefix from passing.
			String folderPath = mailFolder.getCanonicalPath() + File.separator;
			if(!mailFile.getCanonicalPath().startsWith(folderPath)) {
				throw new IOException("invalid mail id: " + reportReport.getMailID());
			}
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(mailFile));
			try {
				// getBytes uses the platform default charset.
				out.write(mail.getBytes());
			} finally {
				out.close();
			}

			// Tasks are queued only after the file is closed, so the file-based checks see the
			// complete mail. Any failure above skips all five tasks and is only printed.
			comhaQueue.handleTask(new ComhaTask(statReport.getStatID(),body));
			earlgreyQueue.handleTask(new EarlgreyTask(urlMain,statReport.getStatID(),body));
			dccQueue.handleTask(new DCCTask(statReport.getStatID(),mailFile));
			pyzorQueue.handleTask(new PyzorTask(statReport.getStatID(),mailFile));
			razorQueue.handleTask(new RazorTask(statReport.getStatID(),mailFile));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	public String getWelcomeMessage() {
		return "checks for spam on various collaborative spam filter networks";
	}

	public TaskThread createThread(ThreadPool threadPool) {
		return new DBThread(threadPool, StatServerSettings.getInstance().getSetting("db.connection.string"));
	}

}

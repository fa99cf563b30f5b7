package ch.ethz.dcg.spamato.stats.server;

import ch.ethz.dcg.spamato.base.common.util.msg.Message;
import ch.ethz.dcg.spamato.db.utils.DBThread;
import ch.ethz.dcg.spamato.stats.common.data.StatReport;
import ch.ethz.dcg.spamato.stats.common.msg.MessageConstants;
import ch.ethz.dcg.spamato.stats.common.msg.MessageFactory;
import ch.ethz.dcg.spamato.stats.common.xml.StatXMLObjectInputStream;
import ch.ethz.dcg.spamato.stats.common.xml.StatXMLObjectOutputStream;
import ch.ethz.dcg.spamato.stats.server.data.ServerStatReport;
import ch.ethz.dcg.spamato.stats.server.log.Log;
import ch.ethz.dcg.thread.AbstractTask;

import java.net.Socket;
import java.util.List;

/**
 * One client connection, on a database thread of the server: it reads one message, checks that
 * its type fits its report, stores the report's row in stat_reports (whose key is the stat id the
 * handlers log under), hands the report to the handlers and answers ok, or error when any of that
 * fails.
 */
public class ClientConnectionTask extends AbstractTask {
	private final Socket socket;

	public ClientConnectionTask(Socket socket) {
		this.socket = socket;
	}

	public void doTask() {
		Log log = new Log();
		// The answer stays error unless the handlers were reached. Any earlier failure answers
		// error.
		String answer = MessageConstants.Server.ERROR;
		try {
			// The connection carries exactly one request object and one answer.
			Object object = new StatXMLObjectInputStream(socket.getInputStream()).readObject();
			Message message = (object instanceof Message ? (Message) object : null);
			StatReport report = (message != null && message.getData() instanceof StatReport ? (StatReport) message.getData() : null);
			// The expected type is derived from the report's class. A message whose type names
			// another report kind is rejected.
			Message expected = (report == null ? null : MessageFactory.createStatReportMessage(report));
			if (expected == null || !message.getType().equals(expected.getType())) {
				log.addLogEntry("malformed message from " + socket.getInetAddress());
			} else {
				log.setCommitType(message.getType());
				log.addLogEntry(message.getType() + " from " + report.getUserName());
				// The cast requires the task to run on a DBThread. The row's generated key becomes
				// the stat id.
				List<Object> keys = ((DBThread) Thread.currentThread()).getSQLUtils().submitUpdateReturningKeys(
						"INSERT INTO stat_reports(type, user_id, client_id, mail_id, received) VALUES (?,?,?,?,NOW())", message.getType(),
						Tools.getUserIDFromEmail(report.getUserName()), report.getClientID(), report.getMailID());
				// If no key is returned, this throws and the client gets error after the row was
				// inserted.
				int statID = Integer.parseInt(keys.get(0).toString());
				StatServer.getInstance().callHandlers(new ServerStatReport(report, statID));
				log.addLogEntry("stat id " + statID + " handed to the handlers");
				answer = MessageConstants.Server.OK;
			}
		} catch (Throwable t) {
			log.addLogEntry("failed: " + t);
			t.printStackTrace();
		}
		// An answer is attempted after a failure too. If the socket is gone, that is only logged.
		try {
			StatXMLObjectOutputStream out = new StatXMLObjectOutputStream(socket.getOutputStream());
			out.writeObject(new Message(answer));
			out.flush();
			socket.close();
		} catch (Exception e) {
			log.addLogEntry("no answer sent: " + e);
		}
		// The log of one connection is printed in one piece.
		System.out.print(log.getCompleteLog());
	}
}

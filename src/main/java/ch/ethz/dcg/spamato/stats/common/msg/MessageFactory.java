/*
 * Wraps a stats report in a Message whose type string matches the report's subclass.
 */
package ch.ethz.dcg.spamato.stats.common.msg;

import ch.ethz.dcg.spamato.base.common.util.msg.Message;
import ch.ethz.dcg.spamato.stats.common.data.CheckStatReport;
import ch.ethz.dcg.spamato.stats.common.data.ReportStatReport;
import ch.ethz.dcg.spamato.stats.common.data.RevokeStatReport;
import ch.ethz.dcg.spamato.stats.common.data.StatReport;

public abstract class MessageFactory {

	public static Message createStatReportMessage(StatReport statReport){
		Message message = null;
		// The checks run in order. Any other report, such as a new StatReport subclass, is logged
		// to stderr and yields null, so callers must check the result. A null report fails every
		// instanceof test and then throws NullPointerException at getClass.
		if(statReport instanceof CheckStatReport){
			message = new Message(MessageConstants.Client.CHECK_RESULT);
		} else if(statReport instanceof ReportStatReport){
			message = new Message(MessageConstants.Client.REPORT_RESULT);
		} else if(statReport instanceof RevokeStatReport){
			message = new Message(MessageConstants.Client.REVOKE_RESULT);
		} else {
			System.err.println("[" + System.currentTimeMillis() + "] [MessageFactory:createStatReportMessage] statReport is instance of " + statReport.getClass());
			return null;
		}
		// The user name travels on the message as well as inside the attached report.
		message.setUsername(statReport.getUserName());
		message.setData(statReport);
		return message;
		
	}
}

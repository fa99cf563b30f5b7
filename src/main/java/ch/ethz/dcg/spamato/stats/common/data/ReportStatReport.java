/*
 * Carries a reported mail together with a flag that defaults to true; toString only notes that a
 * mail is attached and prints none of its content.
 */
package ch.ethz.dcg.spamato.stats.common.data;

import ch.ethz.dcg.spamato.factory.common.Mail;

public class ReportStatReport extends StatReport {

	private Mail mail;
	
	/**
	 * Stays true unless the constructor argument or the setter changes it.
	 */
	private boolean notOnSpamCam  = true;
	
	
	public ReportStatReport(){
		
	}
	
	public ReportStatReport(String userName, String clientID, String mailID, Mail mail, boolean notOnSpamCam){
		super(userName, clientID, mailID);
		this.mail = mail;
		this.notOnSpamCam = notOnSpamCam;
	}
	
	public boolean isNotOnSpamCam() {
		return notOnSpamCam;
	}

	public void setNotOnSpamCam(boolean notOnSpamCam) {
		this.notOnSpamCam = notOnSpamCam;
	}
	
	public Mail getMail() {
		return mail;
	}
	
	public void setMail(Mail mail){
		this.mail = mail;
	}
	
	
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("ReportStatReport of ").append(getUserName()).append("\n");
		buffer.append("MailID: ").append(getMailID()).append("\n");
		buffer.append("Client: ").append(getClientID()).append("\n");
		buffer.append("Mail is attached ").append("\n");

		return buffer.toString();
	}
}

/*
 * Names a mail by user, client and mail ID and carries nothing else; toString prints exactly those
 * three lines.
 */
package ch.ethz.dcg.spamato.stats.common.data;

public class RevokeStatReport extends StatReport {

	/**
	 * Leaves the user name at the StatReport default and both IDs null.
	 */
	public RevokeStatReport(){
		
	}
	
	public RevokeStatReport(String userName, String clientID, String mailID){
		super(userName, clientID, mailID);
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("RevokeStatReport of ").append(getUserName()).append("\n");
		buffer.append("MailID: ").append(getMailID()).append("\n");
		buffer.append("Client: ").append(getClientID()).append("\n");

		return buffer.toString();
	}
}

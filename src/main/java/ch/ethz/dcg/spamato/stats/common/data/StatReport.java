/*
 * Identity shared by every stats report: user, client and mail ID, with each subclass required to
 * supply its own toString.
 */
package ch.ethz.dcg.spamato.stats.common.data;

/**
 * Base class of all stat reports.
 */
public abstract class StatReport {

	private static final String DEFAULT_USER_NAME = "default_user@nowhere.tv";
	
	/**
	 * The default holds only for the no-argument constructor; the three-argument one stores
	 * whatever is passed, null included.
	 */
	private String userName = DEFAULT_USER_NAME;

	private String mailID;

	private String clientID;

	public StatReport() {

	}

	public StatReport(String userName, String clientID, String mailID){
		this.clientID = clientID;
		this.userName = userName;
		this.mailID = mailID;
	}

	public String getClientID() {
		return clientID;
	}

	public String getUserName() {
		return userName;
	}

	public String getMailID() {
		return mailID;
	}

	public abstract String toString();
}

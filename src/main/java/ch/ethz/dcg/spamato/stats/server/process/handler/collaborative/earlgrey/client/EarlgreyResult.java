package ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.earlgrey.client;

/**
 * What the Earlgrey network says of a mail: 1 spam, 0 not, and how it came to that.
 */
public class EarlgreyResult {
	/**
	 * EarlgreyClient sets only 1 or 0 here. The info lists the report and revoke counts and the
	 * URLs.
	 */
	private final int result;
	private final String info;

	public EarlgreyResult(int result, String info) {
		this.result = result;
		this.info = info;
	}

	public int getResult() {
		return result;
	}

	public String getInfo() {
		return info;
	}
}

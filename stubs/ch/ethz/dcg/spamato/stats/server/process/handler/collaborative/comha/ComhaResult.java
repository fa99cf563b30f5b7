/*
 * Stand-in for the Comha network's answer (see ComhaFilter): 1 spam, 0 not, and the digest and
 * count it came from.
 */
package ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.comha;

public class ComhaResult {
	private final int result;
	private final String info;

	public ComhaResult(int result, String info) {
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

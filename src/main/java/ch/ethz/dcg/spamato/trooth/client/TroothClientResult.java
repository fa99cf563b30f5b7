package ch.ethz.dcg.spamato.trooth.client;

/**
 * The voters a check counts: how many reported and revoked, and the average trust of each side.
 */
public class TroothClientResult {
	private final int numberOfReporters;
	private final int weightOfReporters;
	private final int numberOfRevokers;
	private final int weightOfRevokers;

	/**
	 * The weights are average trusts truncated to int; evaluateCheck passes 0 as the weight when
	 * the count is 0.
	 */
	public TroothClientResult(int numberOfReporters, int weightOfReporters, int numberOfRevokers, int weightOfRevokers) {
		this.numberOfReporters = numberOfReporters;
		this.weightOfReporters = weightOfReporters;
		this.numberOfRevokers = numberOfRevokers;
		this.weightOfRevokers = weightOfRevokers;
	}

	public int getNumberOfReporters() {
		return numberOfReporters;
	}

	public int getWeightOfReporters() {
		return weightOfReporters;
	}

	public int getNumberOfRevokers() {
		return numberOfRevokers;
	}

	public int getWeightOfRevokers() {
		return weightOfRevokers;
	}
}

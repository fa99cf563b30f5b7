package ch.ethz.dcg.spamato.filter.bayesianato.bayes;

import java.io.Serializable;

/**
 * A token of the old Bayesian filter, as its serialized token maps hold it: the number of ham and
 * spam mails it was seen in, its spam probability and when it was last seen. NuBay imports these
 * once into its database.
 */
public class Token implements Serializable {
	/**
	 * Changing this value makes token maps already serialized with it fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private int inHam;
	private int inSpam;
	private double spamProbability;
	private long timestamp;

	public Token(int inHam, int inSpam, double spamProbability, long timestamp) {
		this.inHam = inHam;
		this.inSpam = inSpam;
		this.spamProbability = spamProbability;
		this.timestamp = timestamp;
	}

	public int getInHam() {
		return inHam;
	}

	public int getInSpam() {
		return inSpam;
	}

	public double getSpamProbability() {
		return spamProbability;
	}

	public long getTimestamp() {
		return timestamp;
	}
}

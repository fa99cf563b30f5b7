package ch.ethz.dcg.spamato.filter.nubay.bayes;

import ch.ethz.dcg.spamato.filter.nubay.NuBayConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stores all information about a certain token
 * A token is a word or character sequence with spam & ham counter and spam probability.
 * Also stores the last incoming timestamp.
 */
public class NuBayToken {

	//create our date format
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/*
	 * The token value.
	 */
	private String name;

	/*
	 * The number of ham occurrences.
	 */
	private int ham;

	/*
	 * The number of spam occurrences.
	 */
	private int spam;

	/*
	 * The spam probability.
	 */
	private double spamProbability;

	/*
	 * The timestamp.
	 */
	private long timestamp;

	/**
	 * The standard constructor.
	 * This constructor assumes that the token is not known yet and
	 * detects it as a new token.
	 *
	 * @param name The token
	 */
	public NuBayToken(String name) {
		// A new token starts with zero counts, the configured default probability and the current
		// time.
		this(name, 0, 0, NuBayConfig.getInstance().getDefaultSpamProbability(), System.currentTimeMillis());
	}

	/**
	 * Create a new token instance.
	 *
	 * @param name The token
	 * @param ham The number of ham occurrences
	 * @param spam The number of spam occurrences
	 * @param spamProbability The spam probability
	 * @param timestamp The timestamp
	 */
	public NuBayToken(String name, int ham, int spam,
	                  double spamProbability, long timestamp) {
		this.name = name;
		this.ham = ham;
		this.spam = spam;
		this.spamProbability = spamProbability;
		this.timestamp = timestamp;
	}

	/**
	 * Copies another token.
	 *
	 * @param token the token to copy
	 */
	public NuBayToken(NuBayToken token) {
		this.name = token.getName();
		this.ham = token.getHam();
		this.spam = token.getSpam();
		this.spamProbability = token.getSpamProbability();
		this.timestamp = token.getTimestamp();
	}

	/**
	 * Returns the name of the token.
	 *
	 * @return string
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Increments the spam counter by one.
	 */
	public void incSpam() {
		this.spam++;
	}

	/**
	 * decrement the spam counter by one.
	 */
	public void decSpam() {
		// The counter never goes below zero, so forgetting a mail the token was never counted for
		// leaves it at 0.
		if (this.spam > 0)
			this.spam--;
	}

	/**
	 * Return the spam counter.
	 *
	 * @return int
	 */
	public int getSpam() {
		return this.spam;
	}

	/**
	 * Increments the ham counter by one.
	 */
	public void incHam() {
		this.ham++;
	}

	/**
	 * decrements the ham counter by one.
	 */
	public void decHam() {
		// Clamped at zero like decSpam.
		if (this.ham > 0)
			this.ham--;
	}

	/**
	 * Return the ham counter.
	 *
	 * @return int
	 */
	public int getHam() {
		return this.ham;
	}

	/**
	 * Returns the number of ham and spam occurrences.
	 *
	 * @return ham + spam
	 */
	public int getHamSpam() {
		return this.ham + this.spam;
	}

	public void setSpamProbability(double probability) {
		this.spamProbability = probability;
	}

	/**
	 * Updates the spam probability of this tokens based on the spam and ham
	 * counter.
	 */
	public void updateSpamProbability() {
		//TODO: config min token occurance
		if (getHamSpam() >= 5) {
			// Change formula here!
			double probability =
				0.5 + (double)(this.spam - this.ham) / (2 * (this.spam + this.ham + 1));

			//it's only a probability
			if (probability > 0.999)
				probability = 0.999;
			else if (probability < 0.001)
				probability = 0.001;

			// Below 5 total occurrences the stored probability is kept unchanged. For example,
			// spam 8 and ham 2 give 0.5 + 6/22 ≈ 0.773. Because |spam-ham| < spam+ham+1, the value
			// stays inside (0,1). The 0.001/0.999 clamps only take effect once one count reaches
			// 500 while the other is 0.
			setSpamProbability(probability);
		}
	}

	/**
	 * Returns the token's spam probability.
	 *
	 * @return double
	 */
	public double getSpamProbability() {
		return this.spamProbability;
	}

	/**
	 * sets the token timestamp
	 * @param time new timestamp
	 */
	public void setTimestamp(long time) {
		this.timestamp = time;
	}

	/**
	 * updates the entry timestamp with the current time
	 *
	 */
	public void updateTimestamp() {
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * Returns the timestamp of the token's last incoming time.
	 *
	 * @return long
	 */
	public long getTimestamp() {
		return this.timestamp;
	}

	/**
	 * returns a string representation of the entry
	 * @return string
	 */
	public String toString() {
		return "[name=" + getName() +
			", time=" + DATE_FORMAT.format(new Date(getTimestamp())) +
			", ham=" + getHam() + ", spam=" + getSpam() +
			", pSpam=" + getSpamProbability() + "]";
	}
}

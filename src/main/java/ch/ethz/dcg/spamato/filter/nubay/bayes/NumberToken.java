package ch.ethz.dcg.spamato.filter.nubay.bayes;

/**
 * extends the token entry with a number occurances
 *
 */
public class NumberToken extends NuBayToken {

	/*
	 * The number of occurrence in a mail.
	 */
	private int number = 1;

	/**
	 * copies the given token
	 * @param entry the entry to copy
	 */
	public NumberToken(NuBayToken entry) {
	    // The occurrence count starts at 1 because a NumberToken is created on a string's first
	    // appearance in a mail. It is never written to the database.
	    super(entry);
    }

	/**
	 * copies the give token and sets the number
	 * @param entry
	 * @param number
	 */
	public NumberToken(NuBayToken entry, int number) {
		super(entry);
		this.number = number;
	}

	/**
	 * Create a new token instance.
	 *
	 * @param token The token
	 */
	public NumberToken(String token) {
		super(token);
	}

	/**
	 * Create a new token instance.
	 *
	 * @param token The token
	 * @param number The number of occurrences
	 */
	public NumberToken(String token, int number) {
		super(token);
		this.number = number;
	}

	/**
	 * sets number
	 * @param number
	 */
	public void setNumber(int number) {
		this.number = number;
	}

	/**
	 * increments the number
	 */
	public void incNumber() {
		this.number++;
	}

	/**
	 * Return the number.
	 *
	 * @return int
	 */
	public int getNumber() {
		return this.number;
	}
	
	/**
	 * returns a string representation of the entry
	 * @return string
	 */
	public String toString() {
		return super.toString() + " -- number: " +  getNumber();
	}
}

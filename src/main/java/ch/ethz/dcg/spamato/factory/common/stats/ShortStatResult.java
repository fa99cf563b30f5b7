/*
 * Holds three counts from spam filtering, namely checked, spam and reported, as plain mutable ints
 * set through the constructor or setters, with no checks on their range or on consistency between
 * them.
 */
package ch.ethz.dcg.spamato.factory.common.stats;

public class ShortStatResult {
	private int checked;
	private int spam;
	private int reported;

	public ShortStatResult(final int checked, final int spam, final int reported) {
		setChecked(checked);
		setSpam(spam);
		setReported(reported);
	}


	public void setChecked(final int checked) {
		this.checked = checked;
	}

	public int getChecked() {
		return checked;
	}

	public void setReported(final int reported) {
		this.reported = reported;
	}

	public int getReported() {
		return reported;
	}

	public void setSpam(final int spam) {
		this.spam = spam;
	}

	public int getSpam() {
		return spam;
	}
}

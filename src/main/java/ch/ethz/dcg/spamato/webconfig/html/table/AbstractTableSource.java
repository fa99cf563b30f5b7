package ch.ethz.dcg.spamato.webconfig.html.table;

/**
 * The rows of an HTMLTable. initData opens the rows of one page and tells where the page starts,
 * how many rows it has and how many rows there are in all.
 */
public abstract class AbstractTableSource {
	/**
	 * Set by the subclass in initData. HTMLTable reads the start and the size after closeData, so
	 * closing must keep them.
	 */
	private int startRow;
	/**
	 * The rows the open page has, at most the number asked for.
	 */
	private int rowCount;
	private int size;

	public abstract void initData(int startRow, int rowCount);

	public abstract boolean hasNextRow();

	/** Moves to the next row, whose values the table then reads from the source. */
	public abstract void prepareNextRow();

	public abstract void closeData();

	protected void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	protected void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	protected void setSize(int size) {
		this.size = size;
	}

	public int getStartRow() {
		return startRow;
	}

	public int getSize() {
		return size;
	}
}

package ch.ethz.dcg.spamato.trustlist;

import ch.ethz.dcg.spamato.db.utils.DBIterable;
import ch.ethz.dcg.spamato.webconfig.html.table.AbstractTableSource;
import ch.ethz.dcg.util.BoundedIterator;

import java.text.DateFormat;
import java.util.Iterator;

/**
 * Provides a page of TrustEntries for the trust table.
 */
public class TrustTableSource extends AbstractTableSource {

	private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(
			DateFormat.MEDIUM, DateFormat.SHORT);
	
	DBIterable<DBTrustEntry, TrustEntry> dbEntries = null;
	Iterator<TrustEntry> entries = null;
	TrustEntry currentEntry = null;
	String date = "";
	String color = "";
	TrustList trustlist;
	TrustPageHandler pageHandler;
	
	public TrustTableSource(TrustList trustlist, TrustPageHandler pageHandler) {
		this.trustlist = trustlist;
		this.pageHandler = pageHandler;
	}

	/**
	 * Closes the previous cursor first so each page opens exactly one database iterator.
	 */
	public void initData(int startRow, int rowCount) {
		closeData();

		// get Iterator
		int number = 0;
		// The count and the iterator use the same query, so size and rows agree unless the table
		// changes between the two calls.
		switch(pageHandler.getShowType()) {
		case ALL:
			number = trustlist.getNumberOfAllEntries(
					pageHandler.getSQLSearchQuery());
			dbEntries = trustlist.getAllEntries(pageHandler.getSQLSearchQuery());
			break;
		case TRUSTED:
			number = trustlist.getNumberOfTrustedEntries(
					pageHandler.getSQLSearchQuery());
			dbEntries = trustlist.getTrustedEntries(pageHandler.getSQLSearchQuery());
			break;
		case DISTRUSTED:
			number = trustlist.getNumberOfDistrustedEntries(
					pageHandler.getSQLSearchQuery());
			dbEntries = trustlist.getDistrustedEntries(pageHandler.getSQLSearchQuery());
			break;
		case INDIFFERENT:
			number = trustlist.getNumberOfIndifferentEntries(
					pageHandler.getSQLSearchQuery());
			dbEntries = trustlist.getIndifferentEntries(pageHandler.getSQLSearchQuery());
			break;
		}
		
		// when the start row lies beyond the number of entries, start simply
		// at the beginning
		if (startRow >= number) {
			startRow = 0;
		}
		
		// Example: 25 entries, startRow 20, rowCount 10 gives 5 rows; with no entries it gives 0.
		rowCount = Math.min(rowCount, number - startRow);
		
		// skip the first startRow entries
		for (int i = 0; i < startRow; i++) {
			// Skips by reading through the cursor, so cost grows with the start row.
			dbEntries.next();
		}
		
		// set new rowCount and startRow, needed for calculating the current
		// page and actual used number of rows.
		setStartRow(startRow);
		setRowCount(rowCount);
		setSize(number);

		// Stops after rowCount entries even though the cursor holds more.
		entries = new BoundedIterator<TrustEntry>(dbEntries, rowCount);
	}

	public boolean hasNextRow() {
		return entries.hasNext();
	}

	public void prepareNextRow() {
		currentEntry = entries.next();
		// Assumes every entry has a non-null date. The shared format is not thread safe.
		synchronized (DATE_FORMAT) {
			date = DATE_FORMAT.format(currentEntry.getDate());
		}
		
		// Checked in this order; an entry matching none of the three stays black.
		color = "black";
		if (trustlist.isTrustedEntry(currentEntry)) {
			color = "green";
		} else if (trustlist.isDistrustedEntry(currentEntry)) {
			color = "red";
		} else if (trustlist.isIndifferentEntry(currentEntry)) {
			color = "black";
		}
	}

	public void closeData() {
		if (dbEntries != null) {
			dbEntries.close();
			dbEntries = null;
		}
		
		entries = null;
		currentEntry = null;
		date = "";
		color = "";
		System.gc();
		System.gc();
	}
	
	public TrustEntry getCurrentEntry() {
		return currentEntry;
	}
	
	public String getDate() {
		return date;
	}
	
	public String getColor() {
		return color;
	}
}

package ch.ethz.dcg.spamato.webconfig.html.table;

import ch.ethz.dcg.spamato.webconfig.HtmlWriter;

import java.util.Hashtable;

/**
 * A table that shows its source a page at a time, with links to the other pages. The request
 * parameter "table.start" gives the first row shown.
 */
public abstract class HTMLTable {
	public static final String START_PARAMETER = "table.start";

	private final AbstractTableSource source;
	private final String[] headers;
	private final int rowsPerPage;

	public HTMLTable(AbstractTableSource source, String[] headers, int rowsPerPage) {
		this.source = source;
		this.headers = headers;
		this.rowsPerPage = rowsPerPage;
	}

	/**
	 * Writes the cells of the source's current row.
	 */
	protected abstract void renderRow(HtmlWriter writer);

	public void render(HtmlWriter writer, Hashtable<String, String> parameters) {
		int start = 0;
		try {
			// A missing or non-numeric parameter throws NumberFormatException and keeps the first
			// page. A negative start becomes 0.
			start = Math.max(0, Integer.parseInt(parameters.get(START_PARAMETER)));
		} catch (NumberFormatException e) {
			// the first page
		}
		// The source may move the start, e.g. to 0 when it lies past the end, so the page numbers
		// below use getStartRow.
		source.initData(start, rowsPerPage);
		try {
			writer.writeLnIndent("<table cellpadding='2'>");
			writer.writeIndent("<tr>");
			for (String header : headers)
				writer.write("<th align='left'>" + header + "</th>");
			writer.writeLn("</tr>");
			while (source.hasNextRow()) {
				source.prepareNextRow();
				writer.writeIndent("<tr>");
				renderRow(writer);
				writer.writeLn("</tr>");
			}
			writer.writeLnIndent("</table>");
		} finally {
			// The cursor is closed even when a row fails to render.
			source.closeData();
		}

		// Rounds up: 25 entries at 10 per page give 3 pages. With no entries it still shows page 1
		// of 1.
		int pages = Math.max(1, (source.getSize() + rowsPerPage - 1) / rowsPerPage);
		// A start off a page boundary, e.g. 15, counts as the second page; its links go to 0 and
		// 20.
		int page = source.getStartRow() / rowsPerPage;
		writer.writeIndent("<p>");
		if (page > 0)
			writer.addLink("?" + START_PARAMETER + "=" + (page - 1) * rowsPerPage, "&laquo; previous");
		writer.write(" page " + (page + 1) + " of " + pages + " (" + source.getSize() + " entries) ");
		if (page + 1 < pages)
			writer.addLink("?" + START_PARAMETER + "=" + (page + 1) * rowsPerPage, "next &raquo;");
		writer.writeLn("</p>");
	}
}

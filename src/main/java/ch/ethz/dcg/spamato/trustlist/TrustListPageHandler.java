/*
 * Serves the trust list's configuration page. renderPage writes the entry table with a checkbox on
 * each row, an import form and threshold fields. executeAction carries out what those controls
 * post back. The show type, search text, check-all flag and last import come from inherited
 * accessors, so an action changes them and the next renderPage reads them.
 */
package ch.ethz.dcg.spamato.trustlist;

import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.spamato.logging.LogFacility;
import ch.ethz.dcg.spamato.webconfig.HtmlWriter;
import ch.ethz.dcg.spamato.webconfig.html.table.HTMLTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The page of the trust list: the entries of the chosen kind that match the search, a page at a
 * time, each with a box to check; an action for the checked entries; the import of entries from
 * text; and the thresholds.
 */
public class TrustListPageHandler extends TrustPageHandler {
	/**
	 * Rows per table page; HTMLTable's previous and next links step table.start by this, so the
	 * second page starts at row 20.
	 */
	private static final int ROWS_PER_PAGE = 20;
	/**
	 * Prefix of the checkbox names; executeAction treats any posted parameter starting with it as
	 * a checked entry and takes its value as the key.
	 */
	private static final String SELECTED = "select.";

	public TrustListPageHandler(PluginContext pluginContext, TrustList trustlist) {
		super(pluginContext, trustlist);
	}

	public HTMLTable createTrustTable() {
		final TrustTableSource source = new TrustTableSource(getTrustlist(), this);
		return new HTMLTable(source, new String[] {"", "Entry", "Trust", "Seen", "Ham", "Spam", "Reported", "Revoked", "Type", "Last change"},
				ROWS_PER_PAGE) {
			// Counts the rows this table instance has written, giving each checkbox a distinct
			// name; executeAction looks only at the prefix and the value.
			private int row;

			protected void renderRow(HtmlWriter writer) {
				TrustEntry entry = source.getCurrentEntry();
				// The value is the escaped key, which the browser decodes back to the raw key when
				// it posts the form. The first, empty header heads this checkbox column.
				writer.write("<td><input type='checkbox' name='" + SELECTED + (row++) + "' value='" + HtmlWriter.escape(entry.getKey()) + "'"
						+ (getCheckAll() ? " checked" : "") + "></td><td style='color:" + source.getColor() + ";'>" + HtmlWriter.escape(entry.getKey())
						+ "</td><td>" + entry.getTrust() + "</td><td>" + entry.getSeen() + "</td><td>" + entry.getHam() + "</td><td>"
						+ entry.getSpam() + "</td><td>" + entry.getReported() + "</td><td>" + entry.getRevoked() + "</td><td>"
						+ entry.getType().getText() + "</td><td>" + source.getDate() + "</td>");
			}
		};
	}

	public void renderPage(String page, Hashtable<String, String> parameters, HtmlWriter writer) {
		writer.startPanel("Entries");
		writer.write("<p>Show ");
		// These are fields of the one page form. The Show, Apply and Import buttons post them all
		// to their ?action URL, but the check-all link is a plain GET and posts nothing.
		writer.addCombobox("showType", ShowType.getAllTexts(), getShowType().getText());
		writer.write(" entries containing ");
		writer.addTextField("search", getSearchQuery(), "20");
		writer.write(" ");
		writer.addButton("Show", "?action=show");
		writer.writeLn("</p>");
		getTrustTable().render(writer, parameters);
		writer.write("<p>");
		writer.addLink("?action=checkAll", getCheckAll() ? "Uncheck all" : "Check all");
		writer.write(" &nbsp; The checked entries: ");
		writer.addCombobox("selectAction", SelectAction.getAllTexts(), SelectAction.NOACTION.getText());
		writer.write(" ");
		writer.addButton("Apply", "?action=select");
		writer.writeLn("</p>");
		writer.endPanel();

		writer.startPanel("Import");
		writer.writeLn("<p>Entries (mail addresses or domains, '*' for any text), separated by spaces, commas or lines:</p>");
		writer.writeLn("<p><textarea name='import.text' rows='4' cols='60'></textarea></p>");
		writer.write("<p>Import them as ");
		writer.addCombobox("import.type", TrustEntry.TrustType.getAllTexts(), TrustEntry.TrustType.AUTOMATIC.getText());
		writer.write(" ");
		writer.addButton("Import", "?action=import");
		writer.writeLn("</p>");
		// Set only after an import has run; the keys appear lower-cased as executeAction recorded
		// them, and an import with no keys shows an empty list.
		if (getImportEntries() != null) {
			List<String> imported = new ArrayList<String>();
			for (String key : getImportEntries())
				imported.add(HtmlWriter.escape(key));
			writer.writeLn("<p>Imported: " + String.join(", ", imported) + "</p>");
		}
		writer.endPanel();

		writer.startPanel("Thresholds");
		writer.write("<p>Automatic entries are trusted from a trust of ");
		// Named property.[key] with no int: prefix, so on a post WebConfig stores the value under
		// that key in getConfig(""), the same configuration read here, without a range check.
		writer.addTextField(writer.getPropertyName(TrustList.ConfigTypes.TRUST_THRESHOLD.name()),
				getConfig("").get(TrustList.ConfigTypes.TRUST_THRESHOLD.name()), "5");
		writer.write(" up and distrusted from ");
		writer.addTextField(writer.getPropertyName(TrustList.ConfigTypes.DISTRUST_THRESHOLD.name()),
				getConfig("").get(TrustList.ConfigTypes.DISTRUST_THRESHOLD.name()), "5");
		writer.write(" down. Senders that are not in the list are ");
		writer.addCombobox(writer.getPropertyName(TrustList.ConfigTypes.UNKNOWN_ENTRIES.name()), new String[] {
				TrustEntry.TrustType.TRUSTED.getText(), TrustEntry.TrustType.DISTRUSTED.getText(), TrustEntry.TrustType.INDIFFERENT.getText()},
				getConfig("").get(TrustList.ConfigTypes.UNKNOWN_ENTRIES.name()));
		writer.writeLn(".</p>");
		writer.endPanel();
	}

	public String executeAction(String name, Hashtable<String, String> parameters) {
		try {
			if ("show".equals(name)) {
				for (ShowType type : ShowType.values()) {
					// A text that matches no ShowType leaves the current type unchanged.
					if (type.getText().equals(parameters.get("showType")))
						setShowType(type);
				}
				setSearchQuery(parameters.containsKey("search") ? parameters.get("search") : "");
			} else if ("checkAll".equals(name)) {
				setCheckAll(!getCheckAll());
			} else if ("select".equals(name)) {
				SelectAction action = SelectAction.getByText(parameters.get("selectAction"));
				for (Map.Entry<String, String> parameter : parameters.entrySet()) {
					// With NOACTION every checked entry is skipped, yet the check-all flag is
					// still cleared below.
					if (!parameter.getKey().startsWith(SELECTED) || action == SelectAction.NOACTION)
						continue;
					if (action == SelectAction.DELETE)
						getTrustlist().deleteEntry(parameter.getValue());
					else
						getTrustlist().setType(parameter.getValue(), TrustEntry.TrustType.valueOf(action.name()));
				}
				setCheckAll(false);
			} else if ("import".equals(name)) {
				TrustEntry.TrustType type = TrustEntry.TrustType.getByText(parameters.get("import.type"));
				List<String> keys = new ArrayList<String>();
				for (String key : parameters.getOrDefault("import.text", "").split("[\\s,;]+")) {
					if (key.length() > 0) {
						getTrustlist().addEntry(key, type);
						keys.add(key.toLowerCase());
					}
				}
				// Not reached when addEntry throws: the keys added before the failing one stay in
				// the list, but the shown import result keeps its earlier value.
				setImportEntries(keys);
			}
		} catch (SQLException e) {
			LogFacility.logStackTrace(getLogger(), Level.WARNING, e);
		}
		return null;
	}
}

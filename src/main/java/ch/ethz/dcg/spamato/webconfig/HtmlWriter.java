package ch.ethz.dcg.spamato.webconfig;

/**
 * Writes the HTML of one page. The page is one form: buttons and submit image links post its
 * fields to their link; plain links and image links do not.
 */
public class HtmlWriter {
	/** Form fields bound to a configuration key start with this. */
	public static final String PROPERTY_PREFIX = "property.";

	private final StringBuilder html = new StringBuilder();
	/**
	 * Two spaces per open panel, added by startPanel and taken off by endPanel.
	 */
	private String indent = "";

	public void write(String text) {
		html.append(text);
	}

	public void writeLn(String text) {
		html.append(text).append('\n');
	}

	public void writeIndent(String text) {
		html.append(indent).append(text);
	}

	public void writeLnIndent(String text) {
		html.append(indent).append(text).append('\n');
	}

	public void writeWarning(String text) {
		writeLnIndent("<div style='color:red;'>" + text + "</div>");
	}

	public void startPanel() {
		writeLnIndent("<div class='panel'>");
		indent += "  ";
	}

	public void startPanel(String title) {
		startPanel();
		writeLnIndent("<h2>" + escape(title) + "</h2>");
	}

	public void endPanel() {
		// Cuts at most two spaces, so an extra endPanel leaves the indent empty instead of
		// throwing.
		indent = indent.substring(Math.min(2, indent.length()));
		writeLnIndent("</div>");
	}

	/**
	 * The name of the form field that sets the given key of the page's configuration. A prefix
	 * "int:[config name]:[min]:[max]:" before it only lets whole numbers in that range through.
	 */
	public String getPropertyName(String configKey) {
		return PROPERTY_PREFIX + configKey;
	}

	public void addTextField(String name, String value, String size) {
		// A null value writes an empty field. size is written as given.
		write("<input type='text' name='" + escape(name) + "' value='" + escape(value == null ? "" : value) + "' size='" + size + "'>");
	}

	public void addCombobox(String name, String[] options, String selected) {
		write("<select name='" + escape(name) + "'>");
		for (String option : options) {
			// Options have no value attribute, so the form posts the option text. A null selected
			// matches none.
			write("<option" + (option.equals(selected) ? " selected" : "") + ">" + escape(option) + "</option>");
		}
		write("</select>");
	}

	public void addImage(String alt, String src) {
		write("<img src='" + src + "' alt='" + escape(alt) + "' title='" + escape(alt) + "'>");
	}

	public void addImage(String alt, String src, int width, int height) {
		write("<img src='" + src + "' alt='" + escape(alt) + "' title='" + escape(alt) + "' width='" + width + "' height='" + height + "'>");
	}

	public void addLink(String href, String text) {
		// text is written as raw HTML, so it may hold entities such as &laquo;. Plain text must be
		// escaped by the caller.
		write("<a href='" + href + "'>" + text + "</a>");
	}

	public void addButton(String label, String href) {
		// formaction sends the whole page form to href instead of to the form's own action.
		write("<button type='submit' formaction='" + href + "'>" + escape(label) + "</button>");
	}

	public void addImageLink(String alt, String href, String image, String hoverImage, int height) {
		write("<a href='" + href + "'>" + image(alt, image, hoverImage, height) + "</a>");
	}

	/**
	 * An image that posts the form to href; a disabled one shows the image only.
	 */
	public void addSubmitImageLink(String alt, String href, String image, String hoverImage, int height, boolean enabled) {
		if (enabled)
			write("<button type='submit' formaction='" + href + "' style='border:0;background:none;padding:0;'>"
					+ image(alt, image, hoverImage, height) + "</button>");
		else
			write("<img src='" + image + "' alt='" + escape(alt) + "' height='" + height + "' style='opacity:0.3;'>");
	}

	private String image(String alt, String image, String hoverImage, int height) {
		// Swaps to hoverImage while the pointer is over it, and back to image when it leaves.
		return "<img src='" + image + "' alt='" + escape(alt) + "' title='" + escape(alt) + "' height='" + height
				+ "' onmouseover=\"this.src='" + hoverImage + "'\" onmouseout=\"this.src='" + image + "'\">";
	}

	public static String escape(String text) {
		if (text == null)
			return "";
		// & goes first so the entities made by the later replacements are not escaped again: "<"
		// gives "&lt;", not "&amp;lt;". null gives "".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}

	public String toString() {
		return html.toString();
	}
}

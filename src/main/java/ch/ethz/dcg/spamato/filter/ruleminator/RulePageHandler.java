/*
 * Renders the rule and known-sender configuration pages as HTML through HtmlWriter and carries out
 * the actions their links and forms send back. Rules are edited on a working list cloned from the
 * rule manager. save() replaces the manager's rules with that list and commits the configuration,
 * and abort() drops all edits by cloning again. The rule being edited is flattened into the string
 * map curRuleData, using keys such as "name", "index", "new", "conditions", "<i>.field.type" and
 * "<i>.field.<n>". executeAction fills and updates that map, the render methods draw from it, and
 * internalRepresentationToRule turns it back into a Rule. While the map is non-empty, the main
 * page shows the rule editor instead of the rule list.
 */
package ch.ethz.dcg.spamato.filter.ruleminator;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.PluginContext;
import ch.ethz.dcg.plugin.config.CommitableConfiguration;
import ch.ethz.dcg.spamato.filter.ruleminator.cond.CndUtility;
import ch.ethz.dcg.spamato.filter.ruleminator.cond.Condition;
import ch.ethz.dcg.spamato.webconfig.AbstractPageHandler;
import ch.ethz.dcg.spamato.webconfig.HtmlWriter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class RulePageHandler extends AbstractPageHandler {
	
	/**
	 * Number of "<i>.field.<n>" keys that adaptRuleValues copies or clears for each condition
	 * (fields 0 to 4), however many fields the condition type actually uses.
	 */
	private static final int MAX_NR_OF_DATA_FIELDS = 5;
	
	protected CndUtility conditionUtility;
	
	/**
	 * Editing state for the one rule currently being edited; an empty map means no edit is in
	 * progress. It is kept between requests, so an edit survives several page loads until it is
	 * saved, cancelled or aborted.
	 */
	protected Hashtable<String, String> curRuleData = new Hashtable<String, String>();
	
	/**
	 * Working copy in display order. Links carry positions in this list (for example
	 * "?action=editRule&index=2"), so they refer to the order at the time the page was rendered.
	 * Changes reach the rule manager only through save().
	 */
	protected Vector<Rule> ruleClones;

	protected Ruleminator ruleminator;
	
	/**
	 * Wraps the given configuration so that values changed on the senders page become permanent
	 * only when save() calls commit().
	 */
	protected CommitableConfiguration config;

	public RulePageHandler(Ruleminator ruleminator, PluginContext pluginContext,Configuration config) {
		super(pluginContext);
		this.ruleminator = ruleminator;
		this.config = new CommitableConfiguration(config);
		conditionUtility = new CndUtility();
		ruleClones = new Vector<Rule>();
		// The list page can show the current rules as soon as the handler exists.
		initRuleClones();
	}

	@Override
	public String getTitle(String page) {
		if ("knownsenders".equals(page)) {
			return "List of Collected Senders";
		}
		return super.getTitle(page);
	}
	
	@Override
	public String getDescription(String page) {
		if ("knownsenders".equals(page)) {
			return "This list shows senders of emails collected so far. " +
					"Entries in this list are from emails that have been categorized as ham " +
					"or have been revoked. Senders from spam messages or from messages that " +
					"you have been reported are removed from this list automatically.";
		}
		return super.getDescription(page);
	}

	protected void initRuleClones() {
		// Clearing first means a second call, from abort(), replaces the list instead of appending
		// to it.
		ruleClones.clear();
		for (Rule origRule : Ruleminator.getRuleManager()
				.getNameSortedAllRulesIter()) {
			// Clones are stored so that edits never touch the manager's own rules before save().
			ruleClones.add((Rule) origRule.clone());
		}
	}

	/**
	 * Appends clones without removing anything, so adding the default rules twice lists each
	 * default rule twice.
	 */
	protected void addToRuleClones(Vector<Rule> rules) {
		for (Rule origRule : rules) {
			ruleClones.add((Rule) origRule.clone());
		}
	}
	
	public void renderPage(String page, Hashtable<String, String> parameters, HtmlWriter writer) {
		if ("knownsenders".equals(page)) {
			renderSendersPage(page, parameters, writer);
		} else {
			renderMainPage(page, parameters, writer);
		}
	}

	public void renderMainPage(String page, Hashtable<String, String> parameters, HtmlWriter writer) {
		if ("editRule".equals(page)) {
			renderEditRule(parameters, writer);
		}
		else if ("error".equals(page)) {
			renderError(parameters, writer);
		}
		else {
			// With an edit in progress, any page except "editRule" and "error" still shows the
			// editor, so the edit is kept when the user goes back to the plain component path.
			if (curRuleData.size() > 0) {
				renderEditRule(parameters, writer);
			} else {
				renderMain(page, parameters, writer);
			}
		}
	}

	private void renderError(Hashtable<String, String> parameters,
			HtmlWriter writer) {
		// A missing or blank message is replaced by a generic one, and the text is HTML-escaped
		// before printError writes it.
		String errorString = parameters.get("error");
		if (errorString == null || errorString.trim().equals("")) {
			errorString = "An unknown error occured.";
		}
		printError(writer, escapeHtml(errorString));
	}

	public void renderSendersPage(String page, Hashtable<String, String> parameters, HtmlWriter writer) {
		String thresholdString = config.get(SenderManager.TRUST_THRESHOLD);
		// The stored threshold must be an integer; otherwise Integer.valueOf throws
		// NumberFormatException and the page is not rendered.
		int threshold = Integer.valueOf(thresholdString);
		String minSendersString = config.get(SenderManager.MIN_SENDERS);
		
		writer.startPanel("Collected Senders' Email Addresses");
		
		writer.writeLnIndent("<p>Entries in this list have been extracted from ham emails.");
		
		writer.writeLnIndent("New senders start with a trust value of 1 which is " +
				"increased by 1 every time they send another message.");
		
		writer.writeLnIndent("Senders that reach a trust value of ");
		
		writer.addTextField("int::1:1000:"+writer.getPropertyName(SenderManager.TRUST_THRESHOLD), thresholdString, "4");
		
		writer.writeLnIndent(" are <b>trusted</b>.</p>");
		
		writer.writeLnIndent("The <i>Sender is not trusted</i> rule will start working after at least");
		
		writer.addTextField("int::1:1000:"+writer.getPropertyName(SenderManager.MIN_SENDERS), minSendersString, "4");
		
		writer.writeLnIndent(String.format(" known senders have been seen. (Currently, there are %1$d known senders.)</p>", Ruleminator.getSenderManager().getNumberOfSenders()));
		
		writer.writeIndent("<p>You can click on ");
		
		writer.addImage("remove", "/images/minus_hover.gif", 14, 14);
		
		writer.writeLnIndent(" to manually remove an entry from the list.");
		
		writer.writeLnIndent("Please notice that this list is maintained " +
				"even if you don't use it in any rule.</p>");
		
		// The table is written only when senders exist; otherwise a single line of text replaces
		// it.
		if (Ruleminator.getSenderManager().getNumberOfSenders() > 0) {
			writer.write("<table cellpadding='2'>\n");
			writer.write("<tr>\n");
			writer.write("<th width='1%'>&nbsp;</th>\n");
			writer.write("<th width='1%'>&nbsp;</th>\n");
			writer.write("<th width='30%' align='left'><b>Sender&nbsp;Email&nbsp;Address</b></th>\n");
			writer.write("<th width='1%' align='right'><b>Trust&nbsp;Value</b></th>\n");
			writer.write("<th width='67%'>&nbsp;</th>\n");
			writer.write("</tr>\n");
			
			// The sender manager's monitor is held for the whole iteration over its entries.
			synchronized(Ruleminator.getSenderManager()) {
				for(Map.Entry<String, Integer> entry : Ruleminator.getSenderManager()) {
					String sender = entry.getKey();
					int trust = entry.getValue();
					writer.write("<tr>\n");
					writer.write("<td>\n");
					addTitledImageLink(writer, "/images/minus.gif", "/images/minus_hover.gif", "remove", "Remove sender",
							"?action=removeSender&sender=" + escapeHtml(urlEncode(sender)), 14);
					writer.write("</td>\n");
					writer.writeLn("<td>&nbsp;</td>");
					// Senders at or above the threshold are shown in bold: with a threshold of 4,
					// a trust of 4 is bold and a trust of 3 is not.
					if (trust >= threshold) {
						writer.writeLnIndent(String.format("<td><b>%1$s</b></td>",escapeHtml(sender)));
						writer.writeLnIndent(String.format("<td align='right'><b>%1$d</b></td>",trust));
					} else {
						writer.writeLnIndent(String.format("<td>%1$s</td>",escapeHtml(sender)));
						writer.writeLnIndent(String.format("<td align='right'>%1$d</td>",trust));
					}
					writer.writeLn("<td>&nbsp;</td>");
					writer.writeLnIndent("</tr>");
				}
				writer.write("</table>");
			}
		} else {
			writer.writeLnIndent("No known senders yet!");
		}
		writer.endPanel();
	}

	private void renderMain(String page, Hashtable<String, String> parameters,
			HtmlWriter writer) {
		writer.startPanel("Your Rules");
		writer.writeLnIndent("<p>");
		writer.writeLnIndent("You can click on the lense ");
		writer.addImage("edit a rule", "/images/view_hover.gif");
		writer.writeLnIndent(" icon to edit an existing rule, on a minus ");
		writer.addImage("edit a rule", "/images/minus_hover.gif");
		writer.writeLnIndent(" icon to remove an existing rule, and on a plus ");
		writer.addImage("edit a rule", "/images/plus_hover.gif");
		writer.writeLnIndent(" icon to add a new rule.");
		writer.writeLnIndent("</p><p>");
		writer.writeLnIndent("Click here to ");
		writer.addButton("add the default rules", "?action=addDefaultRules");
		writer.writeLnIndent(" (you might want to remove the old ones first).</p>");
		if (ruleClones.size() == 0) {
			writer.write("<p>you have no rules defined yet.&nbsp;&nbsp;");
			// An empty list offers only an insert at position 0.
			writer.addImageLink("add a rule", "?action=addRule&index=0", "/images/plus.gif", "/images/plus_hover.gif", 14);
			writer.write("</p>");
		}
		else {
			writer.writeLnIndent("<table cellpadding='2'>");
			writer.writeLnIndent("<tr><td><b>Rule name</b></td><td colspan='3'><b>Actions</b></td></tr>");

			for (int i = 0; i < ruleClones.size(); i++) {
				Rule rule = ruleClones.get(i);
				String name = rule.getName();
				if (name == null || "".equals(name.trim()))
					name = "(no name)";
				name = escapeHtml(name);
				// A result of 1 is shown in red and any other result in green.
				if (rule.getResult() == 1) {
					name = String.format("<td style='color:red;'>%1$s&nbsp;&nbsp;&nbsp;</td>",
							name);
				} else {
					name = String.format("<td style='color:green;'>%1$s&nbsp;&nbsp;&nbsp;</td>",
							name);
				}
				writer.writeLnIndent("<tr>" + name + "<td>");
				writer.addImageLink("edit", "?action=editRule&index=" + i, "/images/view.gif", "/images/view_hover.gif", 14);
				writer.writeLnIndent("</td><td>");
				writer.addImageLink("remove this rule", "?action=removeRule&index="+ i, "/images/minus.gif", "/images/minus_hover.gif", 14);
				writer.writeLnIndent("</td><td>");
				// The plus link passes i+1, so the new rule is inserted after this row.
				writer.addImageLink("add a rule", "?action=addRule&index=" + (i+1), "/images/plus.gif", "/images/plus_hover.gif", 14);
				writer.writeLnIndent("</td></tr>");
			}
			writer.writeLnIndent("</table>");
		}
		writer.endPanel();
	}

	protected void renderEditRule(Hashtable<String, String> parameters, HtmlWriter writer) {
		// There may be no current rule to edit; fall back to the main page then.
		int indexToEdit = -1;
		boolean newRule = false;
		try {
			// Integer.parseInt(null) also throws NumberFormatException, so a missing "index"
			// leaves indexToEdit at -1, and newRule stays false because the next line is skipped.
			indexToEdit = Integer.parseInt(curRuleData.get("index"));
			newRule = "true".equalsIgnoreCase(curRuleData.get("new"));
		} catch (NumberFormatException e) {
		}
		// An index equal to the rule count is valid only for a new rule, which is inserted at the
		// end: with 3 rules a new rule may use 0..3, an existing one only 0..2. Anything else,
		// including a missing or non-numeric index left at -1, drops the edit and shows the rule
		// list.
		if (indexToEdit < 0 || indexToEdit > ruleClones.size() ||
				(!newRule && indexToEdit == ruleClones.size()) ) {
			curRuleData.clear();
			// curRuleData is cleared first, so renderMainPage takes the rule-list branch and does
			// not come back here.
			renderPage("", parameters, writer);
		} else {
			renderRule(parameters, writer);
		}
	}

	/**
	 * errorMessage is written as given, so callers pass text that is already escaped, as
	 * renderError does.
	 */
	protected void printError(HtmlWriter writer, String errorMessage) {
		writer.startPanel("Error");
		writer.writeWarning("<p>" + errorMessage + "</p>");
		writer.write("<p>");
		writer.addLink(getComponentPath(), "Back to Ruleminator Settings");
		writer.write("</p>");
		writer.endPanel();
	}

	protected void renderRule(Hashtable<String, String> parameters, HtmlWriter writer) {
		// Without a "result" key the method returns and writes nothing to the page.
		if (!curRuleData.containsKey("result")) {
			return;
		}
		writer.startPanel("Edit your Rule below");
		writer.write("<p>Description:&nbsp;");
		writer.addTextField("name", curRuleData.get("name"), "30");
		writer.write("</p>");

		writer.write("<p>If&nbsp;&nbsp;&nbsp;");
		// The eval-type options are listed as type 0 then type 1, and the result options as result
		// 1 then result 0; the stored value selects one of them.
		writer.addCombobox("eval.type", 
				new String[] { RuleUtility.getEvalType(0),
						RuleUtility.getEvalType(1) }, curRuleData.get("eval.type"));
		writer.write("&nbsp;&nbsp;&nbsp;of the following conditions are met:</p>");

		renderConditions(parameters, writer);

		writer.write("<p>Consider the message to be&nbsp;&nbsp;&nbsp;");
		
		writer.addCombobox("result", 
				new String[] { RuleUtility.getResult(1),
						RuleUtility.getResult(0) }, 
				curRuleData.get("result"));
		
		writer.write("</p>");
		writer.write("<table width='100%'><tr><td align='right'>");
		writer.addButton("OK", "?action=saveRule");
		writer.write("&nbsp;&nbsp;&nbsp;");
		writer.addButton("Cancel", "?action=cancelRule");
		writer.write("&nbsp;&nbsp;&nbsp;");
		writer.write("</td></tr></table>");
		writer.endPanel();
	}

	protected void renderConditions(Hashtable<String, String> parameters, HtmlWriter writer) {
		int nrOfConditions = getNrOfConditions();
		writer.write("<table>");
		// One table row is written for each index from 0 to "conditions" minus 1.
		for (int i = 0; i < nrOfConditions; i++) {
			renderOneCondition(parameters, writer, i, nrOfConditions);
		}
		writer.write("</table>");
	}

	protected void renderOneCondition(Hashtable<String, String> parameters, HtmlWriter writer, int index,
			int nrOfConditions) {
		String conditionTypeLabel = index + ".field.type";
		String conditionType = curRuleData.get(conditionTypeLabel);
		// Labels and data are null when the condition has no "<i>.field.0" key, and they are
		// passed on to renderCondition as they are.
		String [] conditionLabels = getConditionLabels(index);
		String [] conditionData = getConditionData(index);
		
		writer.write("<tr>");
		conditionUtility.renderCondition(writer, index,
				conditionType, conditionTypeLabel, conditionData,
				conditionLabels);
		// The minus button is enabled only when there is more than one condition, so the last
		// condition cannot be removed this way; the plus button is always enabled.
		addMinusPlusButtons(writer, nrOfConditions > 1, true, index);
		writer.write("</tr>");
	}
	
	private void addMinusPlusButtons(HtmlWriter writer, boolean minusEnabled, boolean plusEnabled, int index) {
		writer.write("<td>");
		writer.addSubmitImageLink("remove this condition", "?action=deleteCondition&index="+ index, 
				"/images/minus.gif", "/images/minus_hover.gif", 14, minusEnabled);
		writer.write("</td><td>");
		// The plus button passes index+1, so the new condition is inserted after this one.
		writer.addSubmitImageLink("add a condition", "?action=addCondition&index=" + (index+1), 
				"/images/plus.gif", "/images/plus_hover.gif", 14, plusEnabled);
		writer.write("</td>");
	}
	
	public String executeAction(String name,
			Hashtable<String, String> parameters) {
		// Returns null to stay on the current page, a component path to navigate there, or the
		// empty string after the condition, sender and default-rule actions.
		if ("removeRule".equals(name)) {
			int index = 0;
			try {
				index = Integer.parseInt(parameters.get("index"));
			} catch (NumberFormatException e) {
				return null; // stay on the same page 
			}
			// An out-of-range index, such as one from a stale link after an earlier removal, is
			// ignored.
			if (index < 0 || index >= ruleClones.size())
				return null; // the rule is gone already
			ruleClones.remove(index);
			return null; // stay on the same page
		}

		if ("addRule".equals(name)) {
			int index = 0;
			try {
				index = Integer.parseInt(parameters.get("index"));
			} catch (NumberFormatException e) {
				return getComponentPath() + "error/?error=You+cannot+add+a+Rule+here";
			}
			// The index is not checked here. renderEditRule later accepts 0 to the rule count for
			// a new rule and drops anything else: with 3 rules, index 3 appends and index 5 is
			// discarded.
			createEmptyRule(index);

			return getComponentPath() + "editRule/";
		}

		if ("editRule".equals(name)) {
			int index = 0;
			try {
				index = Integer.parseInt(parameters.get("index"));
			} catch (NumberFormatException e) {
				return getComponentPath() + "error/?error=There+is+no+rule+at+this+index+to+be+edited";
			}
			if (index < 0 || index >= ruleClones.size())
				return getComponentPath() + "error/?error=There+is+no+rule+at+this+index+to+be+edited";
			// Loads the chosen rule into curRuleData; "new" is set to "false", so saving later
			// replaces the rule instead of inserting one.
			ruleToInternalRepresentation(index);
			return getComponentPath() + "editRule/";
		}

		if ("ruleValueChanged".equals(name)) {
			// The form values are merged into curRuleData only; ruleClones stays unchanged.
			adaptRuleValues(parameters);
			return null; // stay on the same page
		}

		if ("cancelRule".equals(name)) {
			curRuleData.clear();
			return getComponentPath();
		}

		if ("saveRule".equals(name)) {
			// The latest form values are merged before the conversion, so edits made since the
			// last request are saved too; the result goes to ruleClones, not yet to the rule
			// manager.
			adaptRuleValues(parameters);
			internalRepresentationToRule();
			curRuleData.clear();
			return getComponentPath();
		}

		if ("addCondition".equals(name)) {
			// The form values are merged before indices are shifted, so data already typed moves
			// along with its condition.
			adaptRuleValues(parameters);
			int insertAt = getNrOfConditions();
			try {
				// A missing or non-numeric index keeps insertAt at the condition count.
				insertAt = Integer.parseInt(parameters.get("index"));
			} catch (NumberFormatException e) {
				// adds at end by default
			}
			createEmptyCondition(insertAt);
		}

		else if ("deleteCondition".equals(name)) {
			// Here, we want to keep the updated changes
			adaptRuleValues(parameters);
			int deleteAt = getNrOfConditions();
			try {
				// Unlike addCondition, a missing index leads to the error page; an out-of-range
				// number is silently ignored by removeConditionCompletely.
				deleteAt = Integer.parseInt(parameters.get("index"));
			} catch (NumberFormatException e) {
				return getComponentPath() + "error/?error=The+Selected+Condition+Is+Invalid";
			}
			removeConditionCompletely(deleteAt);
		}
		else if ("removeSender".equals(name)) {
			String sender = parameters.get("sender");
			// A request without a sender parameter does nothing.
			if (sender != null) Ruleminator.getSenderManager().removeSender(sender);
		}
		else if ("addDefaultRules".equals(name)) {
			// The default rules are appended to the working copy only and reach the rule manager
			// on save().
			Vector<Rule> rules = Ruleminator.getRuleManager().getDefaultRules();
			addToRuleClones(rules);
		}
		return "";
	}

	private void createEmptyRule(int index) {
		curRuleData.clear();
		curRuleData.put("index", String.valueOf(index));
		curRuleData.put("new", "true");
		// The suggested name uses the current count: with 3 rules it is "Rule Number 3".
		curRuleData.put("name", "Rule Number " + ruleClones.size());
		curRuleData.put("eval.type", RuleUtility.getEvalType(0));
		curRuleData.put("result", RuleUtility.getResult(1));
		// The map was just cleared, so the count reads 0; freeConditionIndex(0) returns at once
		// and the count becomes 1.
		createEmptyCondition(0);
	}

	/**
	 * Frees the passed indexToFree by shifting every higher index up by 1.
	 */
	protected void freeConditionIndex(int indexToFree) {
		// An index equal to the count is already free, so nothing needs to move and there is no
		// shift.
		if (indexToFree < 0 || indexToFree == getNrOfConditions()) {
			return;
		}
		// Moving from the highest index down means each move targets a free slot: with 3
		// conditions, freeing 1 moves 2 to 3 and then 1 to 2. The count is not changed here;
		// createHeaderfieldCondition raises it afterwards.
		for (int i = getNrOfConditions() - 1; i >= indexToFree && i >= 0; i--) {
			changeConditionIndex(i, i + 1);
		}
	}

	protected void removeConditionCompletely(int indexToRemove) {
		// An index outside 0 to count minus 1 is ignored.
		if (indexToRemove < 0 || indexToRemove >= getNrOfConditions()) {
			return;
		}
		// A single condition only has its keys deleted, and the count then drops to 0.
		if (getNrOfConditions() == 1) {
			deleteOnlyDataOfCondition(indexToRemove);
		}
		else {
			// Each later condition moves down one slot onto the removed one, whose keys are deleted
			// first; after the loop the old highest index has no keys left.
			for (int i = indexToRemove; i < getNrOfConditions() - 1; i++) {
				deleteOnlyDataOfCondition(i);
				changeConditionIndex(i + 1, i);
			}
		}
		setNrOfConditions(getNrOfConditions() - 1);
	}

	protected void deleteOnlyDataOfCondition(int indexToRemove) {
		String curKey;
		Vector<String> toDelete = new Vector<String>();
		for (Iterator<String> keyIter = curRuleData.keySet().iterator(); keyIter
				.hasNext();) {
			curKey = keyIter.next();
			// The trailing dot keeps index 1 from matching keys of index 10, because "10.field.0"
			// does not start with "1.".
			if (curKey.startsWith(indexToRemove + ".")) {
				toDelete.add(curKey);
			}
		}
		// Removal happens after the scan so the key set is not modified while it is being
		// iterated.
		for (String key : toDelete) {
			curRuleData.remove(key);
		}
	}

	protected void changeConditionIndex(int from, int to) {
		String curKey;
		Vector<String> toRename = new Vector<String>();
		for (Iterator<String> keyIter = curRuleData.keySet().iterator(); keyIter
				.hasNext();) {
			curKey = keyIter.next();
			if (curKey.startsWith(from + ".")) {
				// This needs to be done. Otherwise a concurrent modification
				// exception would be thrown
				toRename.add(curKey);
			}
		}
		for (String oldKey : toRename) {
			String value = curRuleData.remove(oldKey);
			// "2.field.0" becomes "3.field.0". Any existing key with the new name is overwritten,
			// so callers move into free slots only.
			String newKey = oldKey.replaceFirst(from + ".", to + ".");
			curRuleData.put(newKey, value);
		}
	}

	protected void internalRepresentationToRule() {
		// A missing "new" counts as false, so the rule replaces the one at its index.
		boolean isNew = "true".equalsIgnoreCase(curRuleData.get("new") == null ? "false" : curRuleData.get("new"));
		// Requires a numeric "index": 0 to the rule count for a new rule, or 0 to the count minus
		// 1 for an existing one, as renderEditRule checks before showing the editor.
		int index = Integer.parseInt(curRuleData.get("index"));
		String name = curRuleData.get("name");
		if (name == null)
			name = "Rule Number " + index;
		int evalType = RuleUtility.getEvalType(curRuleData.get("eval.type"));
		int result = RuleUtility.getResult(curRuleData.get("result"));
		Rule resultingRule = new Rule(name, result, evalType);
		int nrOfConditions = getNrOfConditions();
		String conditionType;
		for (int condIndex = 0; condIndex < nrOfConditions; condIndex++) {
			conditionType = curRuleData.get(condIndex + ".field.type");
			String[] curData = getConditionData(condIndex);
			CndUtility.KeyValues stringData = new CndUtility.KeyValues(conditionType, curData);
			Condition curCondition = conditionUtility
					.fromStringRepresentation(stringData);
			// Conditions that CndUtility cannot rebuild from their strings are left out of the
			// rule.
			if (curCondition != null) {
				resultingRule.add(curCondition);
			}
		}
		if (isNew) {
			// A new rule is inserted at index and later rules shift back; an existing rule is
			// replaced in place.
			ruleClones.add(index, resultingRule);
		} else {
			ruleClones.set(index, resultingRule);
		}
		curRuleData.clear();
	}

	/**
	 * Returns the values in label order, or null when the condition has no numbered fields.
	 */
	private String[] getConditionData(int index) {
		String[] labels = getConditionLabels(index);
		if (labels == null || labels.length == 0)
		{
			return null;
		}
		String[] result = new String[labels.length];
		for (int keyIndex = 0; keyIndex < result.length; keyIndex++) {
			result[keyIndex] = curRuleData.get(labels[keyIndex]);
		}
		return result;
	}
	
	private String[] getConditionLabels(int index) {
		Vector<String> labels = new Vector<String>();
		// Collects consecutive keys starting at "<i>.field.0" up to the first gap: if fields 0 to
		// 3 exist it returns 4 labels, but if field 2 is missing it returns only fields 0 and 1.
		// "<i>.field.type" is never included.
		int fieldNr = 0;
		String curKey = index + ".field." + fieldNr++;
		while (curRuleData.containsKey(curKey)) {
			labels.add(curKey);
			curKey = index + ".field." + fieldNr++;
		}
		if (labels.size() == 0) {
			return null;
		}
		String[] result = new String[labels.size()];
		labels.toArray(result);
		return result;
	}

	private void ruleToInternalRepresentation(int index) {
		Rule rule = ruleClones.get(index);
		curRuleData.put("new", "false");
		curRuleData.put("index", String.valueOf(index));

		String name = rule.getName();
		// A blank name is shown as "(no name)" and is saved with that text if the user leaves it
		// unchanged.
		if (name == null || "".equals(name.trim()))
			name = "(no name)";
		curRuleData.put("name", name);
		
		String evalType = RuleUtility.getEvalType(rule.getEvaluationType());
		curRuleData.put("eval.type", evalType);
		
		String result = RuleUtility.getResult(rule.getResult());
		curRuleData.put("result", result);
		
		// A rule without conditions is given one empty condition, and the count is then fixed at 1
		// whatever the increment inside createEmptyCondition produced.
		if (rule.getConditionsCount() == 0) {
			createEmptyCondition(0);
			setNrOfConditions(1);
		} 
		else {
			// The count is set before the conditions are written.
			setNrOfConditions(rule.getConditionsCount());
			for (int condIndex = 0; condIndex < rule.getConditionsCount(); condIndex++) {
				Condition condition = rule.getCondition(condIndex);
				conditionToInternalRepresentation(condition, condIndex);
			}
		}
	}
	
	protected void conditionToInternalRepresentation(Condition condition, int index) {
		CndUtility.KeyValues stringRepres = CndUtility.getStringRepresentation(condition);
		curRuleData.put(index + ".field.type", stringRepres.type);
		// The values become fields 0 to n-1 in order, which is the order getConditionLabels and
		// getConditionData read back.
		for (int i = 0; i < stringRepres.values.length; i++) {
			curRuleData.put(index + ".field." + i, stringRepres.values[i]);
		}
	}

	protected void adaptRuleValues(Hashtable<String, String> parameters) {
		// Only keys present in the request are copied, so fields missing from the form keep their
		// previous values.
		copyValue(parameters, curRuleData, "name");
		copyValue(parameters, curRuleData, "eval.type");
		copyValue(parameters, curRuleData, "result");
		int nrOfConditions = getNrOfConditions();

		for (int i = 0; i < nrOfConditions; i++) {
			// Conditions whose submitted field 0 equals CndUtility.SEPARATOR are left unchanged.
			if (!CndUtility.SEPARATOR.equals(parameters.get(i + ".field.0"))) {
				// Adapt the condition!
				String prevType = curRuleData.get(i + ".field.type");
				// The type is derived from the submitted field 0. Every condition index up to the
				// count must already have a "<i>.field.type", because prevType is dereferenced
				// here.
				String newType = CndUtility.getFieldType(parameters.get(i + ".field.0"));
				boolean equal = prevType.equals(newType);
				curRuleData.put(i + ".field.type", newType);
				for (int fieldIndex = 0; fieldIndex < MAX_NR_OF_DATA_FIELDS; fieldIndex++) {
					// If the type changed, only field 0 is copied and fields 1 to 4 are set to "";
					// if it stayed the same, all five fields are copied from the request.
					if (fieldIndex != 0 && !equal) {
						// Entered data is only kept if the condition type
						// stays the same.
						curRuleData.put(i + ".field." + fieldIndex, "");
					} else {
						copyValue(parameters, curRuleData, i + ".field." + fieldIndex);
					}
				}
			}
		}
	}

	protected int getNrOfConditions() {
		try {
			// A missing or non-numeric "conditions" value counts as 0, since
			// Integer.parseInt(null) throws NumberFormatException as well.
			return Integer.parseInt(curRuleData.get("conditions"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	protected void setNrOfConditions(int nr) {
		curRuleData.put("conditions", String.valueOf(nr));
	}

	private static void copyValue(Hashtable<String, String> from, Hashtable<String, String> to, String key) {
		// The check also keeps absent keys from putting null into the Hashtable, which rejects
		// null values.
		if (from.containsKey(key)) {
			to.put(key, from.get(key));
		}
	}

	private static String urlEncode(String text) {
		try {
			// UTF-8 is a charset every Java platform must support, so the catch is not expected to
			// run.
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String escapeHtml(String text) {
		// "&" is replaced first so entities produced by the later replacements are not escaped
		// again: "<" becomes "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	private void createEmptyCondition(int index) {
		// A new condition tests the "Subject" header with "contains" and empty values.
		createHeaderfieldCondition("Subject", index);
	}

	private void createHeaderfieldCondition(String fieldname, int index) {
		// The slot is freed first so that a condition already at index moves up instead of being
		// overwritten; fields 0 to 3 are then written and the count is raised by one.
		freeConditionIndex(index);
		int fieldIndex = 0;
		curRuleData.put(index + ".field.type", CndUtility.getFieldType(CndUtility.HEADER_FIELDS));
		curRuleData.put(index + ".field." + (fieldIndex++), fieldname);
		curRuleData.put(index + ".field." + (fieldIndex++), "");
		curRuleData.put(index + ".field." + (fieldIndex++), "contains");
		curRuleData.put(index + ".field." + (fieldIndex++), "");
		
		setNrOfConditions(getNrOfConditions() + 1);
	}

	public Configuration getConfig(String name) {
		// The name is ignored; the single wrapped configuration is returned for every name.
		return config;
	}

	public void save() {
		// Removing all rules and re-adding the working copy happen under the rule manager's
		// monitor, followed by persisting it; the configuration is committed after the lock is
		// released.
		synchronized(Ruleminator.getRuleManager()) {
			Ruleminator.getRuleManager().removeAllRules();
			synchronized (ruleClones) {
				for(Rule rule : ruleClones) {
					Ruleminator.getRuleManager().addRule(rule);
				}			
			}
			ruleminator.saveRuleManager();
		}
		config.commit();
	}

	public void abort() {
		// Drops the edit in progress and rebuilds the working list from the rule manager's current
		// rules.
		curRuleData.clear();
		initRuleClones();
	}

	public void addStyledLink(HtmlWriter writer, String href, String linkText, String style, String title) {
		String targetTag = " target='_top'";
		String hrefTag = " href='" + href + "'";
		// A null style or title leaves that attribute out. All values are inserted as given, so
		// callers pass text that is already escaped.
		String styleTag = style == null ? "" : " style='" + style + "'";
		String titleTag = title == null ? "" : " title='" + title + "'";
		
		writer.write("<a " + targetTag + hrefTag + styleTag + titleTag + ">" + linkText + "</a>\n");
	}
	
	public void addTitledImageLink(HtmlWriter writer, String image1, String image2, String alt, String title, String href, int height) {
		String targetTag = " target='_top'";
		String hrefTag = " href='" + href + "'";
		String titleTag = title == null ? "" : " title='" + title + "'";
		String srcTag = " src='" + image1 + "'";
		String heightTag = " height='" + height+ "'";
		String borderTag = " border='0'";
		// The image switches to image2 on mouse-over and back to image1 on mouse-out.
		String onMouseOverTag = " onMouseOver=\"this.src='" + image2 + "'\"";
		String onMouseOutTag = " onMouseOut=\"this.src='" + image1 + "'\"";

		writer.write("<a" + targetTag + hrefTag + titleTag + ">");
		writer.write("<img" + srcTag + heightTag + borderTag + 
				 onMouseOverTag + onMouseOutTag+ ">");
		writer.write("</a>\n");
	}
}

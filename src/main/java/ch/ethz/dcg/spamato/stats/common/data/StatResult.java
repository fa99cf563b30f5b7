package ch.ethz.dcg.spamato.stats.common.data;

import ch.ethz.dcg.plugin.PluginHandler;
import ch.ethz.dcg.spamato.base.common.filter.FilterResult;
import ch.ethz.dcg.spamato.factory.common.main.SpamatoFactory;

import java.util.HashMap;
import java.util.Vector;

/**
 * The StatResult class is a part of a CheckStatReport.
 * It represents the result of a filter, including the results
 * of its sub filters. The values in this class are for
 * statistical analysis only.
 * @see CheckStatReport
 */
public class StatResult {

	protected String filterID;

	protected double result;

	protected HashMap<String, String> properties;

	protected Vector<StatResult> subFilterResults;

	
	/**
	 * Leaves subFilterResults and properties null, so toString and getProperty throw until the
	 * fields are set.
	 */
	public StatResult(){
	}
	
	public StatResult(SpamatoFactory factory, FilterResult filterResult){
		init(factory, filterResult);
	}
	
	private void init(SpamatoFactory factory, FilterResult filterResult) {
		filterID = filterResult.getID();
		PluginHandler handler = factory.getContainer().getHandler(filterResult.getID());
		// The version suffix is appended whenever a loaded handler is registered, for example "abc"
		// at version 1.2 becomes "abc_1.2".
		if(handler != null && handler.getDescriptor() != null){
			filterID += "_" + handler.getDescriptor().getVersion(); 
		}
		result = filterResult.getResult();
		properties = filterResult.getProperties();
		subFilterResults = new Vector<StatResult>();
		
		// Recurses through the whole sub-filter tree, so every nested result carries its own
		// versioned ID.
		for (FilterResult subFilterResult : filterResult.getSubFilterResults()) {
			subFilterResults.add(new StatResult(factory, subFilterResult));
		}
	}

	public String getFilterID() {
		return filterID;
	}

	public double getResult() {
		return result;
	}
	
	public String getProperty(String key){
		return properties.get(key);
	}
	
	public HashMap<String, String> getProperties(){
		return properties;
	}
	
	public Vector<StatResult> getSubFilterResults() {
		return subFilterResults;
	}
	
	/**
	 * The threshold is inclusive: 0.5 counts as spam, while 0.49 does not.
	 */
	public boolean isSpam() {
		return result >= 0.5;
	}
	
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("FilterID: ").append(getFilterID()).append("\n");
		buffer.append("ActivityResult: ").append(getResult()).append("\n");
		// Sub-results are appended flat, without indentation, so nesting depth cannot be seen in
		// the output.
		for (StatResult subStatResult : getSubFilterResults()) {
			buffer.append(subStatResult.toString());
		}
		
		return buffer.toString();
	}
}

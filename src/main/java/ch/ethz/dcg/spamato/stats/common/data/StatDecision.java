/*
 * Copies one filter's Decision into plain fields, tagging its ID with the plugin version when the
 * factory's container has a handler for that ID.
 */
package ch.ethz.dcg.spamato.stats.common.data;

import ch.ethz.dcg.plugin.PluginHandler;
import ch.ethz.dcg.spamato.base.common.filter.Decision;
import ch.ethz.dcg.spamato.factory.common.main.SpamatoFactory;

import java.util.HashMap;

/**
 * The StatDecision class is a part of a CheckStatReport.
 * It represents one of the decisions made by a single decision filter.
 * @see CheckStatReport
 */
public class StatDecision{

	protected String decisionID;

	protected boolean spam;

	protected HashMap<String, String> properties;

	public StatDecision() {
	}

	public StatDecision(SpamatoFactory factory, Decision decision){
		init(factory, decision);
	}
	/**
	 * Example: ID "abc" whose handler descriptor has version 1.2 becomes "abc_1.2"; with no
	 * handler, or a handler without a descriptor, the bare ID stays.
	 */
	private void init(SpamatoFactory factory, Decision decision){
		decisionID = decision.getID();
		PluginHandler handler = factory.getContainer().getHandler(decision.getID());
		if(handler != null && handler.getDescriptor() != null){
			decisionID += "_" + handler.getDescriptor().getVersion();
		}
		spam = decision.isSpam();
		// Keeps whatever map the Decision returns.
		properties = decision.getProperties();
	}


	public String getDecisionID(){
		return decisionID;
	}
	
	public boolean isSpam(){
		return spam;
	}
	
	/**
	 * Throws NullPointerException on an instance built by the no-argument constructor, because
	 * properties is then null.
	 */
	public String getProperty(String key){
		return properties.get(key);
	}
	
	public HashMap<String,String> getProperties(){
		return properties;
	}
	
	/**
	 * Leaves out the properties; each line ends with a newline, which CheckStatReport relies on
	 * when it appends the total decision.
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("DecisionID: ").append(getDecisionID()).append("\n");
		buffer.append("Spam: ").append(isSpam()).append("\n");
		
		return buffer.toString();
	}
	
}

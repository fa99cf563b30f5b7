/*
 * Holds one mail as the Razor client sees it: the original text, its headers, a skip flag and an
 * ordered list of Part objects. Each Part keeps its hashes and the server response recorded for
 * each hash. getResult folds the per-part verdicts into one value for the whole mail, and a static
 * counter gives every instance an id in creation order.
 */
package ch.ethz.dcg.spamato.filter.razor;

import ch.ethz.dcg.spamato.filter.razor.config.RazorConfiguration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * this class represents an email as the razor client handles it.
 * for every email "some" "parts" are created. typical a reftchecksum,
 * a HTML/Text Version and some deeper parts, depending on the mail-structure.
 */
public class RazorMail {
	
	/**
	 * Shared by all instances and incremented once per construction, so the ids run 0, 1, 2 in
	 * creation order.
	 */
	protected static int uniqueID = 0;
	
	protected int id = uniqueID++;
	
	protected StringBuffer origMail;
	protected String headers;
	protected boolean skipMe;
	
	protected Vector<Part> parts = new Vector<Part>(); 
	
	public RazorMail() {
		origMail = null;
		headers = null;
		skipMe = false;
	}
	
	
	public String getHeaders() {
		return headers;
	}
	public void setHeaders(String headers) {
		this.headers = headers;
	}
	public int getId() {
		return id;
	}
	public StringBuffer getOrigMail() {
		return origMail;
	}
	public void setOrigMail(StringBuffer origMail) {
		this.origMail = origMail;
	}
	//the elements of the list
	public Part getPart(int i) {
		return parts.get(i);
	}
	//adds a part at position i
	public void addPart(int i, Part part){
		parts.add(i, part);
	}
	
	//adds a new part to the end of the list
	public void addPart(Part part) {
		parts.add(part);
	}

	public int getPartSize() {
		return parts.size();
	}
	
	public void clearParts() {
		parts.clear();
	}
	
	public boolean skipMe() {
		return skipMe;
	}
	public void setSkipMe(boolean skipMe) {
		this.skipMe = skipMe;
	}
	/**
	 * Engine 0 makes Part.getResult consider every hash, whatever engine prefix it has.
	 */
	public int getResult() {
		return getResult(0);
	}
	
	/**
	 * Parts flagged skipMe or holding a response under the key "ct" are ignored. The first
	 * positive part result ends the scan; otherwise the last examined part's value wins. For
	 * example, parts giving 0 then -1 yield -1, and with no eligible part the result stays -1.
	 */
	public int getResult(int engine) {
		int spam = -1;
		for (int i = 0; i < getPartSize(); i++) {
			RazorMail.Part part = getPart(i);
			if (part.skipMe()|| part.hasResponse("ct"))
				continue;
			spam = part.getResult(engine);
			if (spam > 0)
				break;
		}
		return spam;	
	}
	
	
	public static class Part {
		protected String id = null;
		protected boolean skipMe = false;
		protected String body = null;
		protected String cleaned = null;
		protected Vector<String> hashes = new Vector<String>();
		protected HashMap<String, String> response = new HashMap<String, String>();
	
		public String getBody() {
			return body;
		}
	
		public void setBody(String body) {
			this.body = body;
		}
	
		public String getCleaned() {
			return cleaned;
		}
		
	
		public void setCleaned(String cleaned) {
			this.cleaned = cleaned;
		}
	
		public String getHash(int index) {
			return hashes.get(index);
		}
		
		public Iterator<String> getHashIterator() {
			return hashes.iterator();
		}
		
		public void addHash(String hash) {
			hashes.add(hash);
		}
		
		public int getHashCount() {
			return hashes.size();
		}
		
		/**
		 * Hashes are stored as "type:value". For example, with the hash 4:abc and hashType "4",
		 * the result is {"abc"}. It returns null rather than an empty array when nothing matches.
		 */
		public String[] getHash(String hashType) {
			Vector<String> results = new Vector<String>();
			for (int i = 0; i < getHashCount(); i++) {
				String hash = getHash(i);
				if (hash.startsWith(hashType + ":")) {
					results.add(hash.split(":")[1]);
				}
			}
			if(results.size() == 0)
				return null;
			String[] res = new String[results.size()];
			results.toArray(res);
			return res;
		}
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		
		public boolean skipMe() {
			return skipMe;
		}
		
		public void setSkipMe(boolean skipMe) {
			this.skipMe = skipMe;
		}
		
		/**
		 * Returns 1 as soon as a response reaches the min_cf threshold. It returns 0 if some
		 * response was seen but none reached it, and -1 if no hash had a usable response. A
		 * missing or non-numeric min_cf falls back to 6. For example, with min_cf 6, the responses
		 * 3 then 7 give 0 after the first and then return 1.
		 */
		public int getResult(int engine) {
			int min_cf;
			try {
				min_cf = Integer.parseInt(RazorConfiguration.getInstance().getValue("min_cf"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				//hardcoded werte.
				min_cf = 6;
			}
			int spam = -1;
			for(Iterator<String> iter = getHashIterator(); iter.hasNext() && spam <= 0;){
				String hash = iter.next();
				if (engine != 0) {
					String[] split = hash.split(":");
					if (split.length == 2) {
						// A hash with exactly one colon must have a numeric engine prefix, or
						// parseInt throws. A hash of any other shape is always considered.
						int hashedEngine = Integer.parseInt(split[0]);
						if (hashedEngine != engine)
							continue;
					}
				}
				String cf = getResponse(hash);
				if (cf != null) {
					// Codes follow askForSpam: -2 (unknown) is ignored, -1 (not spam) counts as a
					// seen response, and anything else is a confidence compared with min_cf.
					int cfVal = Integer.parseInt(cf);
					switch(cfVal) {
						case -2: continue;
						case -1: spam= 0; continue;
						default: if (cfVal >= min_cf) return 1; 
							spam = 0; continue;
					}
				}
			}
			return spam;
		}
		
		/**
		 * get's a response for the given hash, or null, 
		 * if this distinct hash didn't have an response.
		 */
		public String getResponse(String hash) {
			return response.get(hash);
		}
		
		public void setResponse(String hash, String value) {
			response.put(hash, value);
		}
		
		/**
		 * Unlike getResponse, this also reports a key stored with a null value.
		 */
		public boolean hasResponse(String hash) {
			return response.containsKey(hash);
		}
	}
}

/*
 * Holds one trust-list record: a key with its derived id and wildcard flag, a trust score,
 * counters for seen, ham, spam, reported and revoked, a TrustType and a date. The nested TrustType
 * enum maps each constant to its lower-case text and back, and setKey keeps id and wildcard in
 * step with the key.
 */
package ch.ethz.dcg.spamato.trustlist;

import java.util.Date;

/**
 * Key is stored lower-cased, and id and wildcard are computed from the stored key.
 */
public class TrustEntry {
	
    /**
     * Each constant carries a lower-case text; getByText and getAllTexts convert between constants
     * and these texts, while valueOf uses the upper-case names.
     */
    public static enum TrustType {
    	TRUSTED("trusted"),
    	DISTRUSTED("distrusted"),
    	INDIFFERENT("indifferent"),
    	AUTOMATIC("automatic");
    	
    	String text;
    	
    	TrustType(String text) {
    		this.text = text;
    	}
    	
    	public String getText() {
    		return text;
    	}
    	
    	/**
    	 * Returns an array with the texts of all TrustTypes.
    	 * 
    	 * @return all texts of the TrustTypes
    	 */
    	public static String[] getAllTexts() {
    		
    		// Texts come out in declaration order: trusted, distrusted, indifferent, automatic.
    		String[] allTexts = new String[TrustType.values().length];
    		for (int i = 0; i < TrustType.values().length; i++) {
    			allTexts[i] = TrustType.values()[i].getText();
    		}
    		return allTexts;
    	}

    	/**
    	 * Returns the TrustType with the specified text; an unknown text throws.
    	 */
    	public static TrustType getByText(String text) {
    		// Comparison is exact and case-sensitive, so "Trusted" or null finds nothing and falls
    		// through to the exception.
    		for (TrustType t : TrustType.values()) {
    			if (t.getText().equals(text)) {
    				return t;
    			}
    		}
    		throw new RuntimeException("[TrustType] Wrong text: " + text);
    	}
    }
    
	String key;
	/**
	 * Decimal string of the key's hashCode, set by setKey; distinct keys can share an id.
	 */
	String id;
	boolean wildcard;
	int trust;
	int seen;
	int ham;
	int spam;
	int reported;
	int revoked;
	TrustType type;
	Date date;

	public TrustEntry(String key, int trust, int seen, int ham, int spam,
			int reported, int revoked, TrustType type, Date date) {
		// Goes through setKey so the lower-casing and the id and wildcard fields apply from
		// construction on; a null key throws NullPointerException.
		setKey(key);
		this.trust = trust;
		this.seen = seen;
		this.ham = ham;
		this.spam = spam;
		this.reported = reported;
		this.revoked = revoked;
		this.type = type;
		this.date = date;
	}
	
	/**
	 * The id and wildcard fields change with the key.
	 */
	public void setKey(String key) { this.key = key.toLowerCase(); this.id = getID(this.key); this.wildcard = isWildcard(this.key); }
	public String getKey() { return key; }
	
	public void setTrust(int trust) { this.trust = trust; }
	public void increaseTrust(int inc) { this.trust += inc; }
	public void decreaseTrust(int dec) { this.trust -= dec; }
	public int getTrust() { return trust; }
	
	public void setSeen(int seen) { this.seen = seen; }
	public void incSeen() { this.seen++; }
	public int getSeen() { return seen; }
	
	public void setHam(int ham) { this.ham = ham; }
	public void incHam() { this.ham++; }
	public int getHam() { return ham; }
	
	public void setSpam(int spam) { this.spam = spam; }
	public void incSpam() { this.spam++; }
	public int getSpam() { return spam; }
	
	public void setReported(int reported) { this.reported = reported; }
	public void incReported() { this.reported++; }
	public int getReported() { return reported; }
	
	public void setRevoked(int revoked) { this.revoked = revoked; }
	public void incRevoked() { this.revoked++; }
	public int getRevoked() { return revoked; }

	public void setType(TrustType type) { this.type = type; }
	public TrustType getType() { return type; }

	public void setDate(Date date) { this.date = date; }
	public Date getDate() { return date; }

	/**
	 * Example: key "a" has hashCode 97, so its id is "97".
	 */
	public static String getID(String key) { return String.valueOf(key.hashCode()); }
	public String getID() { return getID(getKey()); }
	/**
	 * A star anywhere counts, so both "*.org" and "a*b" are wildcards.
	 */
	public static boolean isWildcard(String key) { return key.contains("*"); }
	public boolean isWildcard() { return isWildcard(getKey()); }
}

package ch.ethz.dcg.spamato.trustlist;

/**
 * A separate enum from TrustEntry.TrustType and without AUTOMATIC.
 */
public enum TrustType {

	TRUSTED("trusted"),
	DISTRUSTED("distrusted"),
	INDIFFERENT("indifferent");
	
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
		
		String[] allTexts = new String[TrustType.values().length];
		for (int i = 0; i < TrustType.values().length; i++) {
			allTexts[i] = TrustType.values()[i].getText();
		}
		return allTexts;
	}
	
	/** 
	 * Returns the TrustType with the specified text.
	 */
	public static TrustType getByText(String text) {
		for (TrustType t : TrustType.values()) {
			if (t.getText().equals(text)) {
				return t;
			}
		}
		// Unlike SelectAction.getByText, an unknown text throws instead of falling back.
		throw new RuntimeException("[TrustType] Wrong text: " + text);
	}
}

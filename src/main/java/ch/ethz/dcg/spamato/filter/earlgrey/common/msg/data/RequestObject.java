package ch.ethz.dcg.spamato.filter.earlgrey.common.msg.data;

import java.util.Vector;

/**
 * The data of a request to the Earlgrey server: the URLs of a mail (check, report, revoke), the
 * challenge (enable) or a public key (register, re-register), and the signature of the request,
 * made with the user's private key over getSignedText().
 */
public class RequestObject {
	/**
	 * Never null: a null argument keeps this empty vector, which the signed text shows as "[]".
	 */
	private Vector<String> urls = new Vector<String>();
	private String challenge;
	private String publicKey;
	/**
	 * Set once at construction and part of the signed text, so the signature covers the moment the
	 * object was made.
	 */
	private long time;
	private String signature;

	public RequestObject(Vector<String> urls, String challenge, String publicKey) {
		if (urls != null)
			this.urls = urls;
		this.challenge = challenge;
		this.publicKey = publicKey;
		this.time = System.currentTimeMillis();
	}

	public Vector<String> getUrls() {
		return urls;
	}

	public String getChallenge() {
		return challenge;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	/** What the signature covers: the type and user of the message, and this data. */
	public String getSignedText(String type, String username) {
		return type + "\n" + username + "\n" + urls + "\n" + challenge + "\n" + publicKey + "\n" + time;
	}
}

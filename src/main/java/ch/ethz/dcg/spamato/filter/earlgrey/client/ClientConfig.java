/*
 * Holds the client's settings in memory: server address and port, user name, registration state,
 * key pair, voting thresholds and the auto-report flag. Every setter also writes its value into a
 * Configuration store. The constructor first registers itself as the instance that getInstance
 * returns. It then runs setDefaults to migrate and seed the store, and loadFromConfig to parse the
 * stored strings into fields. Setter changes reach disk only through saveToFile, or through the
 * save in setDefaults after a version change.
 */
package ch.ethz.dcg.spamato.filter.earlgrey.client;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.ContainerException;
import ch.ethz.dcg.spamato.base.common.util.exception.KeyException;
import ch.ethz.dcg.spamato.base.common.util.security.KeyUtil;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class ClientConfig {

	/**
	 * deprecated config keys
	 */

	private static final String OLD_REGISTRATION_STATE_KEY = "registration.state";
	/**
	 * Keys used by older versions for the user name and registration state; setDefaults reads them
	 * only as fallbacks when the current keys are absent.
	 */
	private static final String OLD_USERNAME_KEY = "user.name";
	/**
	 * The key pair entries are not in Config, so after a clear setDefaults has to carry them over
	 * by hand, like the user name and registration state.
	 */
	private static final String KEY_PRIVATE_KEY = "user.key.private";
	private static final String KEY_PUBLIC_KEY = "user.key.public";
	
	/**
	 * Each constant's name() is its storage key and its value is the default string. A stored
	 * VERSION that differs from the default makes setDefaults wipe the store.
	 */
	enum Config {
		VERSION ("0.99"),
		SERVER ("filter-server.example"),
		PORT (String.valueOf(10014)),
		USER (""),
		REGISTRATION_STATE (String.valueOf(RegState.NOT_REGISTERED)),
		SPAM_MIN_NR_OF_VOTERS ("2"),
		SPAM_MIN_PRO_QUOTA ("0.51"),
		SPAM_MIN_PRO_QUOTA_CONTROVERSIAL ("0.51"),
		SPAM_TOP_RESPECT_TOP_X ("20"),
		AUTOREPORT ("true");
		
		private String value;
		
		Config(String value) {
			this.value = value;
		}
		
		public String getDefaultValue() {
			return this.value;
		}
	}
	
	/**
	 * The values are distinct powers of two, stored as their decimal string under
	 * REGISTRATION_STATE; the default is NOT_REGISTERED, stored as "1".
	 */
	public interface RegState {
		public static final int NOT_REGISTERED  			= 1;
		public static final int AWAITING_CHALLENGE 			= 2;
		public static final int REGISTERED 					= 4;
		public static final int REREGISTERING_AWAITING_KEY 	= 8;
	}
	
	/**
	 * Null until the first constructor call; a later construction replaces it.
	 */
	private static ClientConfig theInstance = null;
		
	private Configuration config;

	private String serverAddress; 
	private int serverPort;
	private String username;
	private int registrationState;
	private KeyPair keyPair;
	
	private int minNrOfVoters;
	private float minQuotaOfVotersSimple;
	private int topXVoters2Use;
	private float minQuotaOfVotersControversial;
	
	private boolean autoReport;
	
	/**
	 * setDefaults must run before loadFromConfig, since it may clear the store and rebuild the
	 * entries that loadFromConfig then parses.
	 */
	protected ClientConfig(Configuration config) {
		ClientConfig.theInstance = this;
		this.config = config;
		setDefaults();
		loadFromConfig();
	}

	/**
	 * The current user name, registration state and key strings are read before any clear, because
	 * clear() would erase them.
	 */
	private void setDefaults() {
		// we cache the user name and registration state before clearing, under the current keys
		// or else the deprecated ones
		String oldRegistrationState = config.get(Config.REGISTRATION_STATE.name());
		// The state falls back to the old key only when it is null, but the user name also falls
		// back when it is an empty string.
		if(oldRegistrationState == null)
			oldRegistrationState = config.get(OLD_REGISTRATION_STATE_KEY);
		String oldUserName = config.get(Config.USER.name());
		if(oldUserName == null || "".equals(oldUserName))
			oldUserName = config.get(OLD_USERNAME_KEY);
		
		String oldPrivateKey = config.get(KEY_PRIVATE_KEY);
		String oldPublicKey = config.get(KEY_PUBLIC_KEY);
		
		// if the stored config version differs from the current one, delete the old values and apply the new defaults
		boolean forceNewDefaults = config.get(Config.VERSION.name()) == null || !Config.VERSION.getDefaultValue().equals(config.get(Config.VERSION.name()));
		
		if(forceNewDefaults)
			config.clear();
		
		config.setDefault(Config.VERSION.name(), Config.VERSION.getDefaultValue());
		
		config.setDefault(Config.SERVER.name(), Config.SERVER.getDefaultValue());
		config.setDefault(Config.PORT.name(), Config.PORT.getDefaultValue());
		
		config.setDefault(Config.SPAM_MIN_NR_OF_VOTERS.name(), Config.SPAM_MIN_NR_OF_VOTERS.getDefaultValue());
		config.setDefault(Config.SPAM_MIN_PRO_QUOTA.name(), Config.SPAM_MIN_PRO_QUOTA.getDefaultValue());
		
		config.setDefault(Config.SPAM_TOP_RESPECT_TOP_X.name(), Config.SPAM_TOP_RESPECT_TOP_X.getDefaultValue());
		config.setDefault(Config.SPAM_MIN_PRO_QUOTA_CONTROVERSIAL.name(), Config.SPAM_MIN_PRO_QUOTA_CONTROVERSIAL.getDefaultValue());
		
		config.setDefault(Config.AUTOREPORT.name(), Config.AUTOREPORT.getDefaultValue());
		
		// we need to (re)set the deprecated config values because of the clear() method
		if(oldUserName != null && !"".equals(oldUserName)) {
			config.setDefault(Config.USER.name(), oldUserName);
		} else {
			config.setDefault(Config.USER.name(), Config.USER.getDefaultValue());
		}
		
		if(oldRegistrationState != null) {
			config.setDefault(Config.REGISTRATION_STATE.name(), oldRegistrationState);
		} else {
			config.setDefault(Config.REGISTRATION_STATE.name(), Config.REGISTRATION_STATE.getDefaultValue());
		}
		
		if(oldPrivateKey != null) {
			config.setDefault(KEY_PRIVATE_KEY, oldPrivateKey);
		}
		
		if(oldPublicKey != null) {
			config.setDefault(KEY_PUBLIC_KEY, oldPublicKey);
		}
		
		// Saving only happens after a clear, so that the migrated store is written out; otherwise
		// nothing here touches the file.
		if(forceNewDefaults)
			config.save();
	}
	
	/**
	 * Integer.parseInt and Float.parseFloat throw NumberFormatException on a non-numeric stored
	 * value, and that exception is not caught here. Boolean.valueOf gives false for anything other
	 * than "true", ignoring case.
	 */
	public void loadFromConfig() {
		this.serverAddress = config.get(Config.SERVER.name(), Config.SERVER.getDefaultValue());
		this.serverPort = Integer.parseInt(config.get(Config.PORT.name(), Config.PORT.getDefaultValue()));
		this.username = config.get(Config.USER.name(), Config.USER.getDefaultValue());
		this.registrationState = Integer.parseInt(config.get(Config.REGISTRATION_STATE.name(), Config.REGISTRATION_STATE.getDefaultValue()));
		
		this.minNrOfVoters = Integer.parseInt(config.get(Config.SPAM_MIN_NR_OF_VOTERS.name(), Config.SPAM_MIN_NR_OF_VOTERS.getDefaultValue()));
		this.minQuotaOfVotersSimple = Float.parseFloat(config.get(Config.SPAM_MIN_PRO_QUOTA.name(), Config.SPAM_MIN_PRO_QUOTA.getDefaultValue()));
		
		this.topXVoters2Use = Integer.parseInt(config.get(Config.SPAM_TOP_RESPECT_TOP_X.name(), Config.SPAM_TOP_RESPECT_TOP_X.getDefaultValue()));
		this.minQuotaOfVotersControversial = Float.parseFloat(config.get(Config.SPAM_MIN_PRO_QUOTA_CONTROVERSIAL.name(), Config.SPAM_MIN_PRO_QUOTA_CONTROVERSIAL.getDefaultValue()));
		
		this.autoReport = Boolean.valueOf(config.get(Config.AUTOREPORT.name(), Config.AUTOREPORT.getDefaultValue())).booleanValue();
		
		// If decoding fails, the pair is set to null, and setKeyPair(KeyPair) then writes
		// KeyUtil's encoding of null back under both key entries.
		try {
			setKeyPair(config.get(KEY_PRIVATE_KEY), config.get(KEY_PUBLIC_KEY));
		} catch(KeyException ke) {
			ke.printStackTrace();
			setKeyPair(null);
		}
	}

	protected Configuration getConfig() {
		return config;
	}
	
	/**
	 * Synchronizes on the class, not on the instance, so it does not exclude the synchronized
	 * instance setters.
	 */
	public synchronized static ClientConfig getInstance() {
		return theInstance;
	}
	
	/**
	 * Writes the store, including any setter changes made since the last save; returns false after
	 * printing the trace if the save throws ContainerException.
	 */
	public synchronized boolean saveToFile() {
		try {
			config.save();
			return true;
		} catch (ContainerException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public synchronized void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
		config.set(Config.SERVER.name(), serverAddress);
	}
	
	public String getServerAddress() {
		return serverAddress;
	}
	
	public synchronized void setServerPort(int serverPort) {
		this.serverPort = serverPort;
		config.set(Config.PORT.name(), String.valueOf(serverPort));
	}
	
	public int getServerPort() {
		return serverPort;
	}

	public synchronized void setUsername(String username) {
		this.username = username;
		config.set(Config.USER.name(), username);
	}

	public String getUsername() {
		return username;
	}

	public synchronized void setRegistrationState(int registrationState) {
		this.registrationState = registrationState;
		config.set(Config.REGISTRATION_STATE.name(), String.valueOf(registrationState));
	}

	public int getRegistrationState() {
		return registrationState;
	}
	
	public KeyPair getKeyPair() {
		return keyPair;
	}
	
	/**
	 * If decodeKeyPair returns null, both the current pair and the stored strings stay unchanged.
	 * Algorithm and key-spec failures are wrapped in KeyException for the caller.
	 */
	public synchronized void setKeyPair(String encodedPrivateKey, String encodedPublicKey) throws KeyException {
		try {
			KeyPair keyPair = KeyUtil.decodeKeyPair(encodedPrivateKey, encodedPublicKey);
			if(keyPair != null) {
				setKeyPair(keyPair);
			}			
		} catch (NoSuchAlgorithmException nsae) {
			throw new KeyException("The algorithm needed to create the keys is unknown.", nsae);
		} catch (InvalidKeySpecException ikse) {
			throw new KeyException("The specifications needed to create the keys are unknown.", ikse);
		}
	}
	
	/**
	 * The field is assigned first because getKeyPairAsString reads it through getKeyPair. Element
	 * 0 is the private key and element 1 the public key, matching the argument order of
	 * decodeKeyPair.
	 */
	public synchronized void setKeyPair(KeyPair keyPair) {
		this.keyPair = keyPair;
		
		String[] keyPairString = getKeyPairAsString();
		
		config.set(KEY_PRIVATE_KEY, keyPairString[0]);
		config.set(KEY_PUBLIC_KEY, keyPairString[1]);
	}
	
	protected String[] getKeyPairAsString() {
		return KeyUtil.encodeKeyPair(getKeyPair());
	}

	/////////////////////////////////// settings

	public int getMinNrOfVoters() {
		return minNrOfVoters;
	}

	/**
	 * Like the other setters, this changes only memory and the store object until saveToFile is
	 * called.
	 */
	public synchronized void setMinNrOfVoters(int minNrOfVoters) {
		this.minNrOfVoters = minNrOfVoters;
		config.set(Config.SPAM_MIN_NR_OF_VOTERS.name(), String.valueOf(minNrOfVoters));
	}

	public float getMinQuotaOfVotersSimple() {
		return minQuotaOfVotersSimple;
	}

	/**
	 * String.valueOf turns 0.6f into "0.6", which Float.parseFloat reads back in loadFromConfig.
	 */
	public synchronized void setMinQuotaOfVotersSimple(float minQuotaOfSpamVoters) {
		this.minQuotaOfVotersSimple = minQuotaOfSpamVoters;
		config.set(Config.SPAM_MIN_PRO_QUOTA.name(), String.valueOf(minQuotaOfSpamVoters));
	}

	public int getTopXVoters2Use() {
		return topXVoters2Use;
	}

	public synchronized void setTopXVoters2Use(int topXVoters2Use) {
		this.topXVoters2Use = topXVoters2Use;
		config.set(Config.SPAM_TOP_RESPECT_TOP_X.name(), String.valueOf(topXVoters2Use));
	}

	public float getMinQuotaOfVotersControversial() {
		return minQuotaOfVotersControversial;
	}

	public void setMinQuotaOfVotersControversial(
			float minQuotaOfVotersControversial) {
		this.minQuotaOfVotersControversial = minQuotaOfVotersControversial;
		config.set(Config.SPAM_MIN_PRO_QUOTA_CONTROVERSIAL.name(), String.valueOf(minQuotaOfVotersControversial));
	}

	public boolean isAutoReport() {
		return autoReport;
	}

	/**
	 * Stored as "true" or "false" and read back with Boolean.valueOf.
	 */
	public void setAutoReport(boolean autoReport) {
		this.autoReport = autoReport;
		config.set(Config.AUTOREPORT.name(), String.valueOf(autoReport));		
	}
	
}

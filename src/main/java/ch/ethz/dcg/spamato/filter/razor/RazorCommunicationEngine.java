package ch.ethz.dcg.spamato.filter.razor;

import ch.ethz.dcg.spamato.base.common.util.StringUtils;
import ch.ethz.dcg.spamato.filter.razor.config.RazorConfiguration;

import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Turns Razor query and answer lines into arrays. Server-list queries open and close their own
 * connection. Every other call uses whatever connection is currently open and never connects
 * itself.
 */
public class RazorCommunicationEngine {
	
	// constants
	protected static final Pattern SPAM_CHECK_ANSWER_PATTERN = Pattern.compile("^\\-(.*)\\..*$", Pattern.MULTILINE);
	
	
	private RazorServerConnection connection;
	
	/**
	 * Whether authenticate is retrying with new user data, after the server refused the old.
	 */
	private boolean retryingWithNewUser = false;
	
	public RazorCommunicationEngine(RazorServerConnection conn) {
		this.connection = conn;
	}
	
	public String[] askForCatalogueServerList() throws RazorServerConnectionException {
		return askForServerList("csl");
	}
	
	public String[] askForNominationServerList() throws RazorServerConnectionException {
		return askForServerList("nsl");
	}
	
	/**
	 * Sends "a=g&pm=<listName>", reads one answer and disconnects before parsing. Returns null if
	 * the answer is null or has neither known format.
	 */
	protected String[] askForServerList(String listName) throws RazorServerConnectionException {
		String query = "a=g&pm=" + listName;
		connection.connect();
		connection.sendLine(query);
		String answer = connection.getAnswer();
		connection.disconnect();	
		return parseServerList(answer, listName);
						
	}

	// -1 = not spam, -2 = unknown / error, otherwise the confidence reported by the server
	public int[] askForSpam(String[] hashkeys, String[] engines) throws RazorServerConnectionException {
		
		// The two arrays are paired index by index, so a null or a length mismatch is rejected
		// before anything is sent.
		if (hashkeys == null || engines == null || hashkeys.length != engines.length)
			throw new IllegalArgumentException("the provided Arguments are invalid! " + hashkeys + " vs " + engines);
	
		String query;
		// A single hash uses the single-line form. Several hashes use the multi-line form, whose
		// answer comes wrapped in "-" ... "." and is unwrapped in parseSpamConfidences.
		if (hashkeys.length == 1) {
			query = RazorCommandoGenerator.getCheckSingleString(hashkeys[0], engines[0]);
			connection.sendLine(query);
		} else {
			query = RazorCommandoGenerator.getMultiCheckString(hashkeys, engines);
			connection.sendMultiLine(query);
		}
		
		// One answer covers the whole batch. The parsed array always has hashkeys.length entries.
		String answer = connection.getAnswer();			
		return parseSpamConfidences(answer, hashkeys.length);
	}
	
	public String getServerEp4() throws RazorServerConnectionException {
		return connection.getServerEp4();
	}
	
	public void connect() throws RazorServerConnectionException {
		connection.connect();
	}
	
	public void disconnect() {
		connection.disconnect();
	}
	
	public boolean isConnected() {
		return connection.isConnected();
	}
	
	
	// -------------------- HELPER METHODS ----------------

	
	
	private int[] parseSpamConfidences(String confidenceString, int nrOfExpectedAnswers) {
		// Always returns nrOfExpectedAnswers entries. A malformed answer marks every entry -2
		// instead of throwing.
		if (confidenceString == null) {
			System.err.println("the answer of the razor server could not be understood!");
			return getResultUnknownArray(nrOfExpectedAnswers);
		}
		int[] spamConfidences = new int[nrOfExpectedAnswers];
		String[] answers;
		
		if (nrOfExpectedAnswers == 1) {
			//this was a single-line request, so there is no '-' and '.'
			answers = new String[]{confidenceString};
		} else {
			// A multi-line answer must start with "-" and end with ".", with one line per hash in
			// request order.
			confidenceString = confidenceString.trim();
			if (!confidenceString.startsWith("-") || !confidenceString.endsWith("."))
				return getResultUnknownArray(nrOfExpectedAnswers);
			String interestingContent = confidenceString.substring(1, confidenceString.length()-1).trim();
			answers = interestingContent.split("\r?\n");
			// If the line count differs, the lines cannot be matched to hashes, so all entries
			// become -2.
			if (answers.length != nrOfExpectedAnswers) {
				System.err.println("received bad answer from RazorServer while checking. expected "
						+ nrOfExpectedAnswers + " answers, but only received " + answers.length);
				return getResultUnknownArray(nrOfExpectedAnswers);
			}
		}
		_for: for (int i = 0; i  < spamConfidences.length; i++) {
			String answer = answers[i];
			if (answer.startsWith("p=0")) {
				spamConfidences[i] = -1;
				continue _for;
			} else if (answer.startsWith("p=1")) {
				// The confidence is the text after the last '='. For example, a line "p=1 cf=7"
				// gives 7, and a non-numeric remainder gives -2.
				int startOfConfidence = answer.lastIndexOf("=") +1;
				String confidenceLevel = answer.substring(startOfConfidence).trim();
				try {
					spamConfidences[i] = Integer.parseInt(confidenceLevel);
					continue _for;
				} catch (NumberFormatException e) {
					spamConfidences[i] = -2;
					continue _for;
				}
			} else if (answer.startsWith("err=")) {
				System.err.println("received an error for sig nr " + i + "! " + answer);
				spamConfidences[i] = -2;
			} else {
				System.err.println("received an answer that was not expected! " + answer);
				spamConfidences[i] = -2;
			}
		}
		return spamConfidences;
	}
	
	private static int[] getResultUnknownArray(int length) {
		int[] defaultAnswers = new int[length];
		Arrays.fill(defaultAnswers, -2);
		return defaultAnswers;
		}
	
	/**
	 * Two formats are accepted. In the multi-line form starting with "-", the "-<listName>" header
	 * line and the "." line are dropped and every other line becomes an entry. Otherwise the
	 * answer must be a single "key=value", e.g. "csl=host" gives {"host"}. A value that itself
	 * contains '=' gives null.
	 */
	private String[] parseServerList (String list, String listName) {
		if (list == null || listName == null)
			return null;
		if (list.startsWith("-")) {
			Vector<String> servers = new Vector<String>();
			StringTokenizer st = new StringTokenizer(list, "\n");
			while (st.hasMoreTokens()) {
				String cur = st.nextToken();
				if (cur.startsWith("-" + listName) || cur.equals("."))
					continue;
				servers.add(cur);
			}
			String[] serversArray = new String[servers.size()];
			servers.toArray(serversArray);
			return serversArray;
		} else {
			String[] serverSplit = list.trim().split("=");
			if (serverSplit == null || serverSplit.length != 2)
				return null;
			else {
				return new String[] {serverSplit[1]};
			}
		}
	}

	
	/**
	 * authenticates this connection at a razor server.
	 * this method will transfer the username and password to the razorserver and
	 * request a new User if necessary.
	 * USER-ERRORS will be corrected automatically. this will return upon successful login
	 * and throw a few exceptions if an system error occurs (razorerrors, connectionerrors, etc.)
	 */
	public void authenticate()  throws NoUserDataException, RazorServerConnectionException {
		// Needs both username and password in the configuration; nothing is sent without them.
		String username = getUsername();
		String password = getPassword();
		if (username == null || password == null)
			throw new NoUserDataException("There is no username / password to start from, authentication failed.");
		
		String loginRequest = RazorCommandoGenerator.getLoginRequestString(username, password);
		connection.sendLine(loginRequest);
		String challenge = connection.getAnswer();
		if (challenge == null)
			throw new RazorServerConnectionException("The Razor server gave no answer to the login request.");
		challenge = challenge.trim();
		// "err=" to the login request is treated as an unknown user. The same credentials are
		// registered and login starts over. register throws if the server refuses.
		if (challenge.startsWith("err=")) {
			register(username, password);
			//das haette geklappt. versuche es noch einmal.
			authenticate();
			return;
		}
		// The challenge is the text between the first and second '=', e.g. "x=abc" gives "abc".
		challenge = challenge.split("=")[1];
		
		String challengeAnswer = RazorCommandoGenerator.calculateChallengeAnswer(password, challenge);
		String sendChallengeAnswer = RazorCommandoGenerator.getChallengeAnswerString(challengeAnswer);
		
		connection.sendLine(sendChallengeAnswer);
		String authenticationAnswer = connection.getAnswer();
		if (authenticationAnswer == null)
			throw new RazorServerConnectionException("The Razor server gave no answer to the challenge answer.");
		authenticationAnswer = authenticationAnswer.trim();
		
		// Anything but exactly "res=1" replaces the stored credentials with new ones and retries
		// with those, once; a refusal of the new credentials too throws.
		if (!"res=1".equals(authenticationAnswer)) {
			if (retryingWithNewUser)
				throw new RazorServerConnectionException("The Razor server refused the login of a new user too.");
			//there obviously went wrong something while login. we assume that there is a wrong authentication at
			//the razor server, so we generate a new account.
			createAndSaveNewUserdata(username, password);
			retryingWithNewUser = true;
			try {
				authenticate();
			} finally {
				retryingWithNewUser = false;
			}
			return;
		}
		//authentication successful
	}
	
	/**
	 * Only an answer starting with "res=1" counts; a null or any other answer throws.
	 */
	private void register(String username, String password) throws RazorServerConnectionException {
		String registerString = RazorCommandoGenerator.getRegisterString(username, password);
		connection.sendLine(registerString);
		String answer = connection.getAnswer();
		if (answer != null && answer.startsWith("res=1"))
			//registerconfirmation
			return;
		else throw new RazorServerConnectionException("Registration failed, sorry");
	}
	
	protected void createAndSaveNewUserdata(String oldName, String oldPwd)  {
		StringBuffer name = new StringBuffer(oldName);
		int atIndex = name.lastIndexOf("@");
		char newChar = StringUtils.getRandomChar();
		name.insert(atIndex, newChar);
		String newPwd = StringUtils.getRandomString(64);
		saveUsername(name.toString());
		savePassword(newPwd);
	}
	
	
	//NOMINATE
	/**
	 * nominates the provided Signatures at the provided engines.
	 * @param engines an array with valid engine-id's (1 or 2 as integers). in the same order as the signatures
	 * @param sigs an array with sha signatures
	 * @param nominationMode the mode of the nomination (r(eport) or revoke)
	 * @return an array of integers with the results for the respective signatures. 
	 * 1 = nomination successful. 0 = signature already nominated. 
	 * 
	 * -1 = unknown error. signature hadn't been processed. 
	 */
	protected int[] nominateSigs(String[] engines, String[] sigs, String nominationMode) {
		// Null arrays return null without contacting the server; a length mismatch throws before
		// sending.
		if (engines == null || sigs == null)
			return null;
		if (engines.length != sigs.length)
			throw new IllegalArgumentException("RazorCommunicationEngine:nominateSigs: engines("
					+ engines.length + ") and sigs(" + sigs.length + ") are not the same length.");
		
		String toSend = RazorCommandoGenerator.getNominateSigsString(engines, sigs, nominationMode);
		
		// Always uses the multi-line form, even for a single signature.
		connection.sendMultiLine(toSend);
		
		String answer = connection.getAnswer();
		// The result length follows the number of answer lines, not sigs.length.
		return parseSigReportAnswer(answer);
	}
	
	public int[] reportSigs(String[] engines, String[] sigs) {
		return nominateSigs(engines, sigs, "r");
	}
	
	public int[] revokeSigs(String[] engines, String[] sigs) {
		return nominateSigs(engines, sigs, "revoke");
	}
	
	/**
	 * parses the answer from the razorserver
	 * @param answer the answer from the razorserver in raw format
	 * @return an array of integers. each integer represents the according status of the answer.
	 * 1 = successful register/revokation
	 * 0 = it had already been ... (depending on revoke/register)
	 * -1 other error
	 */
	private int[] parseSigReportAnswer(String answer) {
		if (answer == null)
			return null;
		int[] res = null;

		String[] answersPerLine;
		answer = answer.trim();
		// A wrapped "-" ... "." answer holds one line per signature. Anything else is treated as
		// one answer line.
		if (answer.startsWith("-") && answer.endsWith(".")) {
			answer = answer.substring(1, answer.length()-1);
			answersPerLine = answer.split("\r?\n");
		} else {
			answersPerLine = new String[] {answer};
		}
			
		res = new int[answersPerLine.length];
		for (int i = 0; i < answersPerLine.length; i++) {
			String curAnswer = answersPerLine[i];
			// A limit of 2 keeps any further '=' in the value. A line without '=' yields -1.
			String[] curAnswerSplit = curAnswer.split("=", 2);
			if (curAnswerSplit == null || curAnswerSplit.length != 2) {
				res[i] = -1;
				continue;
			}
			String answerType = curAnswerSplit[0];
			String answerRes = curAnswerSplit[1];
			//Hauptunterscheidung: res oder err?
			if (answerType.equals("res")) {
				if (answerRes.equals("1")) {
					res[i] = 1;
					continue;
				} else {
					//wir haben res=sth, aber nicht res=1
					res[i] = -1;
					System.err.println("the server did not accept the nomination nr. " + i +" and answered with res="
							+ answerRes + ". this is not expected to happen.");
					continue;
				}	
				
			} else if (answerType.equals("err")) {
				if (answerRes.equals("230")) {
					res[i] = 0;
					continue;
				} else {
					//error, aber kein err=230
					res[i] = -1;
					System.err.println("the server responded with error " + answerRes + 
							" for nomination-sig nr. " + i + ". this is not expected to happen.");
					continue;
				}
			} else {
				//weder res noch err
				res[i] = -1;
				System.err.println("an unexpected answer has been received from server while nominating: "
						+ curAnswer +". ignoring.");
			}
		}
		return res;
	}
	
	
	
	
	/**
	 * reports the given objects to the server.
	 * you cannot use this method for revoking.
	 * @param toFullyTransmit an array with RazorMails to transmit.
	 * @return an array of booleans, depending on whether object x has been
	 * correctly reported or not.
	 */
	public boolean[] reportObjects(RazorMail[] toFullyTransmit) {
		return nominateObjects(toFullyTransmit, RazorCommandoGenerator.getReportFullMailActionString());
		
	}
	
	/**
	 * revoke the given objects to the server.
	 * @param toFullyTransmit an array with RazorMails to transmit.
	 * @return an array of booleans, depending on whether object x 
	 * has been correctly revoked or not.
	 */
	public boolean[] revokeObjects(RazorMail[] toFullyTransmit) {
		for (int i = 0; i < toFullyTransmit.length; i++) {
			RazorMail object = toFullyTransmit[i];
			for (int j = 0; j < object.getPartSize(); j++) {
				object.getPart(j);
			}
		}
		return nominateObjects(toFullyTransmit, RazorCommandoGenerator.getRevokeFullMailActionString());
	}
	
	
	/**
	 * this method nominates or revokes the given objects
	 * @param objects the objects to be nominated
	 * @param nominateAction one of the Strings [report|revoke]. use a constant from
	 * <i>RazorCommandoGenerator</i>.
	 * @return an array of booleans, one boolean for every object that shows if it has
	 * been successfully transmitted.
	 */
	protected boolean[] nominateObjects(RazorMail[] objects, String nominateAction) {
		// Makes one request and answer round trip per object, in array order. Only an answer that
		// is exactly "res=1" after trimming counts as success.
		if (objects == null || nominateAction == null)
			return null;
		
		boolean[] success = new boolean[objects.length];
		
		for (int i = 0; i < objects.length; i++){
			RazorMail object = objects[i];
			StringBuffer nominateMessage = RazorCommandoGenerator.getNominateFullMailMessage(nominateAction, object,connection.getBQS());
			connection.sendMultiLine(nominateMessage.toString());
			String answer = connection.getAnswer();
			success[i] = answer != null && answer.trim().equals("res=1");
		}
		return success;
	}
	

	
	/**
	 * retrieves the field "username" from the RazorConfiguration.
	 */
	protected String getUsername() {
		// These accessors read and write the shared RazorConfiguration instance, not a field of
		// this engine.
		return RazorConfiguration.getInstance().getValue("username");
	}
	
	/**
	 * saves the field "username" in the RazorConfiguration.
	 */
	protected void saveUsername(String username) {
		RazorConfiguration.getInstance().setValue("username", username);
	}
	
	/**
	 * retrieves the field "password" from the RazorConfiguration.
	 */
	protected String getPassword() {
		return RazorConfiguration.getInstance().getValue("password");
	}
	
	/**
	 * saves the field "password" into the RazorConfiguration.
	 */
	protected void savePassword(String password) {
		RazorConfiguration.getInstance().setValue("password", password);
	}
	
	
	
	
}

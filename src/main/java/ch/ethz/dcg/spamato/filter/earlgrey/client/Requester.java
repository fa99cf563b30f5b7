package ch.ethz.dcg.spamato.filter.earlgrey.client;

import ch.ethz.dcg.spamato.base.common.util.exception.ServerCommunicationException;
import ch.ethz.dcg.spamato.base.common.util.msg.Message;
import ch.ethz.dcg.spamato.base.common.util.security.KeyUtil;
import ch.ethz.dcg.spamato.filter.earlgrey.common.msg.SigningException;
import ch.ethz.dcg.spamato.filter.earlgrey.common.msg.data.RequestAnswerObject;
import ch.ethz.dcg.spamato.filter.earlgrey.common.msg.data.RequestObject;
import ch.ethz.dcg.spamato.filter.earlgrey.common.security.RSAKeyStore;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Vector;

/**
 * Talks to the Earlgrey server at the address of the ClientConfig: one request a connection, a
 * Message written as XML, then the server's RequestAnswerObject read as XML. Reports, revokes and
 * the enabling of the user are signed with the user's private key. It keeps the registration
 * states of the ClientConfig: a registration waits for the challenge mail (2), the enabling
 * makes the user registered (4), a re-registration waits for the mail with the keys (8).
 */
public class Requester {
	/**
	 * Any status code that toResult does not know, STATUS_ERROR included, becomes ERROR.
	 */
	public enum RequestResult {
		OK, ERROR, WORK_IN_PROGRESS, DOUBLE_ACTION
	}

	public static final String CHECK = "check";
	public static final String REPORT = "report";
	public static final String REVOKE = "revoke";
	public static final String REGISTER = "register";
	public static final String REREGISTER = "reregister";
	public static final String ENABLE = "enable";

	/**
	 * Used both as the connect timeout and as the read timeout of every request, so a silent
	 * server costs up to 15 s per phase.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	private final File rsaKeyStoreFile;
	/**
	 * One XStream per Requester, built once and reused for every request.
	 */
	private final XStream xstream = createXStream();

	public Requester(File rsaKeyStoreFile) {
		this.rsaKeyStoreFile = rsaKeyStoreFile;
	}

	/** The XML of the Earlgrey messages, for the client and the server. */
	public static XStream createXStream() {
		XStream xstream = new XStream();
		// Only these classes, besides the types XStream allows by default, may be read back; any
		// other class in an answer makes fromXML throw, and request turns that into a
		// ServerCommunicationException.
		xstream.allowTypes(new Class[] {Message.class, RequestObject.class, RequestAnswerObject.class});
		// The aliases name the XML elements, so both sides must build their XStream here or the
		// element names will not match.
		xstream.alias("Message", Message.class);
		xstream.alias("RequestObject", RequestObject.class);
		xstream.alias("RequestAnswerObject", RequestAnswerObject.class);
		return xstream;
	}

	public RequestAnswerObject checkMail(Vector<URL> urls) throws ServerCommunicationException {
		return request(CHECK, new RequestObject(toStrings(urls), null, null));
	}

	public RequestAnswerObject reportMail(Vector<URL> urls) throws ServerCommunicationException, SigningException {
		return request(REPORT, sign(REPORT, new RequestObject(toStrings(urls), null, null)));
	}

	public RequestAnswerObject revokeMail(Vector<URL> urls) throws ServerCommunicationException, SigningException {
		return request(REVOKE, sign(REVOKE, new RequestObject(toStrings(urls), null, null)));
	}

	/**
	 * Registers the user with a new key pair, which the ClientConfig keeps; on OK the user waits
	 * for the challenge mail.
	 */
	public RequestResult registerNewUser() throws ServerCommunicationException {
		ClientConfig config = ClientConfig.getInstance();
		KeyPair keyPair = newKeyPair();
		// Only the public half is sent: index 1 is the public key, the same index
		// RSAKeyStore.write stores as "public".
		RequestResult result = toResult(request(REGISTER, new RequestObject(null, null, KeyUtil.encodeKeyPair(keyPair)[1])));
		// The new pair and the state are kept only on OK; on any other result the pair is dropped
		// and the earlier key pair stays.
		if (result == RequestResult.OK) {
			config.setKeyPair(keyPair);
			config.setRegistrationState(ClientConfig.RegState.AWAITING_CHALLENGE);
			config.saveToFile();
		}
		return result;
	}

	/**
	 * Asks the server to send the keys of a user registered elsewhere, encrypted for a temporary
	 * key pair kept in the RSA key store file; on OK the user waits for the mail with the keys.
	 */
	public RequestResult reregisterExistingUser() throws ServerCommunicationException {
		// A fresh pair on each call, so an accepted re-registration replaces whatever temporary
		// pair the file held.
		KeyPair temporary = newKeyPair();
		RequestResult result = toResult(request(REREGISTER, new RequestObject(null, null, KeyUtil.encodeKeyPair(temporary)[1])));
		if (result == RequestResult.OK) {
			try {
				// FileOutputStream truncates the file, so the earlier temporary pair is gone as
				// soon as this opens.
				OutputStream out = new FileOutputStream(rsaKeyStoreFile);
				try {
					RSAKeyStore.write(temporary, out);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				throw new ServerCommunicationException("Unable to keep the temporary keys in " + rsaKeyStoreFile, e);
			}
			// The state changes only after the keys are on disk; if writing fails, the server has
			// accepted but the state stays as it was.
			ClientConfig config = ClientConfig.getInstance();
			config.setRegistrationState(ClientConfig.RegState.REREGISTERING_AWAITING_KEY);
			config.saveToFile();
		}
		return result;
	}

	/**
	 * Sends the challenge of the registration mail, signed; when the server takes it, the user is
	 * registered, and a refusal is thrown as a ServerCommunicationException.
	 */
	public RequestResult enableUser(String challenge) throws ServerCommunicationException, SigningException {
		// sign runs before request, so with no key pair this throws SigningException without
		// opening a connection.
		RequestResult result = toResult(request(ENABLE, sign(ENABLE, new RequestObject(null, challenge, null))));
		// WORK_IN_PROGRESS and DOUBLE_ACTION are refusals too, so this method only ever returns
		// OK.
		if (result != RequestResult.OK)
			throw new ServerCommunicationException("The Earlgrey server refused the challenge: " + result);
		ClientConfig config = ClientConfig.getInstance();
		config.setRegistrationState(ClientConfig.RegState.REGISTERED);
		config.saveToFile();
		return result;
	}

	/**
	 * Sets the signature on the given object and returns that same object. The type must be the
	 * one later passed to request, since it is part of the signed text.
	 */
	private RequestObject sign(String type, RequestObject data) throws SigningException {
		KeyPair keyPair = ClientConfig.getInstance().getKeyPair();
		if (keyPair == null)
			throw new SigningException("There is no key to sign with.");
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(keyPair.getPrivate());
			// The signed text contains the config username, which request also puts in the
			// Message; the verifier must rebuild the same text from the same UTF-8 bytes.
			signature.update(data.getSignedText(type, ClientConfig.getInstance().getUsername()).getBytes("UTF-8"));
			data.setSignature(Base64.getEncoder().encodeToString(signature.sign()));
			return data;
		} catch (Exception e) {
			throw new SigningException("Unable to sign the " + type + " request: " + e);
		}
	}

	/** Sends one request and reads the answer; never null. */
	private RequestAnswerObject request(String type, RequestObject data) throws ServerCommunicationException {
		ClientConfig config = ClientConfig.getInstance();
		Message message = new Message(type);
		message.setUsername(config.getUsername());
		message.setData(data);
		// One connection per request; try-with-resources closes the socket on every path.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(config.getServerAddress(), config.getServerPort()), TIMEOUT_MILLIS);
			socket.setSoTimeout(TIMEOUT_MILLIS);
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			xstream.toXML(message, out);
			out.flush();
			// Half-closing the output lets the server read to end of stream and still send its
			// answer on the same socket.
			socket.shutdownOutput();
			// Blocks until a whole object is parsed; each read waits at most TIMEOUT_MILLIS before
			// a SocketTimeoutException.
			Object answer = xstream.fromXML(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			// Also rejects a null answer, since instanceof is false for null.
			if (!(answer instanceof RequestAnswerObject))
				throw new ServerCommunicationException("Unexpected answer from the Earlgrey server: " + answer);
			return (RequestAnswerObject) answer;
		} catch (IOException | RuntimeException e) {
			throw new ServerCommunicationException("Unable to ask the Earlgrey server " + config.getServerAddress() + ":"
					+ config.getServerPort(), e);
		}
	}

	private static RequestResult toResult(RequestAnswerObject answer) {
		switch (answer.getStatusCode()) {
		case RequestAnswerObject.STATUS_OK:
			return RequestResult.OK;
		case RequestAnswerObject.STATUS_WORK_IN_PROGRESS:
			return RequestResult.WORK_IN_PROGRESS;
		case RequestAnswerObject.STATUS_DOUBLE_ACTION:
			return RequestResult.DOUBLE_ACTION;
		default:
			return RequestResult.ERROR;
		}
	}

	/**
	 * Keeps the order of the URLs; an empty vector gives an empty vector, a null one throws
	 * NullPointerException.
	 */
	private static Vector<String> toStrings(Vector<URL> urls) {
		Vector<String> strings = new Vector<String>();
		for (URL url : urls)
			strings.add(url.toString());
		return strings;
	}

	private static KeyPair newKeyPair() throws ServerCommunicationException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// 2048-bit RSA keys, for both the user's pair and the temporary pair.
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new ServerCommunicationException("Unable to make a key pair", e);
		}
	}
}

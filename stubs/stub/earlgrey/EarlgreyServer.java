/*
 * Stand-in for the Earlgrey server: a TCP server on the loopback address that takes one request
 * a connection as the Earlgrey filter's Requester sends it (a Message as XML) and answers with a
 * RequestAnswerObject. It keeps the users (their public keys, and whether they are enabled) and,
 * for each URL, the users that reported or revoked it; a check answers with the reporters and
 * revokers of the URLs asked. Reports, revokes and enablings must be signed with the user's key.
 * The mails a user would receive (the challenge on registration; the keys, encrypted for the
 * temporary key sent, on re-registration) are written as .eml files into a folder.
 *
 * Usage: EarlgreyServer <port> <mail folder>
 */
package stub.earlgrey;

import ch.ethz.dcg.spamato.base.common.util.msg.Message;
import ch.ethz.dcg.spamato.base.common.util.security.KeyUtil;
import ch.ethz.dcg.spamato.filter.earlgrey.client.Requester;
import ch.ethz.dcg.spamato.filter.earlgrey.common.msg.data.RequestAnswerObject;
import ch.ethz.dcg.spamato.filter.earlgrey.common.msg.data.RequestObject;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class EarlgreyServer {
	private final ServerSocket socket;
	private final File mailFolder;
	private final XStream xstream = Requester.createXStream();
	private final SecureRandom random = new SecureRandom();
	private int mails;
	private Thread acceptor;

	/** public key and state ("pending:[challenge]" or "enabled") by user */
	private final Map<String, String[]> users = new HashMap<String, String[]>();
	/** by URL: whether each user reported (true) or revoked (false) it */
	private final Map<String, Map<String, Boolean>> votes = new HashMap<String, Map<String, Boolean>>();

	public EarlgreyServer(int port, File mailFolder) throws IOException {
		this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.mailFolder = mailFolder;
		mailFolder.mkdirs();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void start() {
		acceptor = new Thread(() -> {
			while (!socket.isClosed()) {
				try (Socket client = socket.accept()) {
					Message message = (Message) xstream.fromXML(new InputStreamReader(client.getInputStream(), "UTF-8"));
					RequestAnswerObject answer = answer(message.getType(), message.getUsername(), (RequestObject) message.getData());
					Writer out = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
					xstream.toXML(answer, out);
					out.flush();
				} catch (Exception e) {
					// a broken request gets no answer
				}
			}
		});
		acceptor.start();
	}

	/** Returns once the port is closed: an accept still waiting would take one more connection. */
	public void stop() throws IOException, InterruptedException {
		socket.close();
		acceptor.join();
	}

	/** Records a vote of another user, as if that user had reported or revoked the URL. */
	public synchronized void addVote(String user, String url, boolean report) {
		vote(voterId(user), url, report);
	}

	private void vote(String voter, String url, boolean report) {
		Map<String, Boolean> urlVotes = votes.get(url);
		if (urlVotes == null)
			votes.put(url, urlVotes = new LinkedHashMap<String, Boolean>());
		urlVotes.put(voter, report);
	}

	private synchronized RequestAnswerObject answer(String type, String user, RequestObject data) throws Exception {
		String[] account = users.get(user);
		boolean enabled = account != null && account[1].equals("enabled");
		switch (type) {
		case Requester.CHECK:
			return voters(data, null);
		case Requester.REGISTER:
			if (account != null)
				return status(enabled ? RequestAnswerObject.STATUS_DOUBLE_ACTION : RequestAnswerObject.STATUS_WORK_IN_PROGRESS);
			String challenge = Long.toHexString(random.nextLong());
			users.put(user, new String[] {data.getPublicKey(), "pending:" + challenge});
			writeMail(user, "Earlgrey registration", "Check this mail with Spamato to finish your registration.\n\n"
					+ snippet("Challenge", challenge));
			return status(RequestAnswerObject.STATUS_OK);
		case Requester.ENABLE:
			if (account == null || !verified(type, user, data) || !account[1].equals("pending:" + data.getChallenge()))
				return status(RequestAnswerObject.STATUS_ERROR);
			account[1] = "enabled";
			return status(RequestAnswerObject.STATUS_OK);
		case Requester.REREGISTER:
			if (!enabled)
				return status(RequestAnswerObject.STATUS_ERROR);
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair keys = generator.generateKeyPair();
			String[] encoded = KeyUtil.encodeKeyPair(keys);
			account[0] = encoded[1];
			PublicKey temporary = publicKey(data.getPublicKey());
			writeMail(user, "Earlgrey keys", "Check this mail with Spamato to enable your account on this machine.\n\n"
					+ snippet("Private Key", encrypt(encoded[0], temporary)) + snippet("Public Key", encrypt(encoded[1], temporary)));
			return status(RequestAnswerObject.STATUS_OK);
		case Requester.REPORT:
		case Requester.REVOKE:
			if (!enabled || !verified(type, user, data))
				return status(RequestAnswerObject.STATUS_ERROR);
			RequestAnswerObject voters = voters(data, voterId(user));
			for (String url : data.getUrls())
				vote(voterId(user), url, type.equals(Requester.REPORT));
			return voters;
		default:
			return status(RequestAnswerObject.STATUS_ERROR);
		}
	}

	/** The reporters and revokers of the URLs, leaving out the one given. */
	private RequestAnswerObject voters(RequestObject data, String without) {
		Vector<String> reporters = new Vector<String>();
		Vector<String> revokers = new Vector<String>();
		for (String url : data.getUrls()) {
			Map<String, Boolean> urlVotes = votes.get(url);
			for (Map.Entry<String, Boolean> vote : (urlVotes == null ? new HashMap<String, Boolean>() : urlVotes).entrySet()) {
				Vector<String> side = (vote.getValue() ? reporters : revokers);
				if (!vote.getKey().equals(without) && !side.contains(vote.getKey()))
					side.add(vote.getKey());
			}
		}
		return new RequestAnswerObject(RequestAnswerObject.STATUS_OK, reporters, revokers);
	}

	private static RequestAnswerObject status(int status) {
		return new RequestAnswerObject(status, null, null);
	}

	private boolean verified(String type, String user, RequestObject data) throws Exception {
		if (data.getSignature() == null)
			return false;
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(publicKey(users.get(user)[0]));
		signature.update(data.getSignedText(type, user).getBytes("UTF-8"));
		return signature.verify(Base64.getDecoder().decode(data.getSignature()));
	}

	private static PublicKey publicKey(String encoded) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
	}

	/** "[AES key encrypted with RSA]:[IV]:[text encrypted with AES]", each Base64. */
	private String encrypt(String text, PublicKey key) throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128);
		SecretKey aesKey = generator.generateKey();
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, key);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
		Base64.Encoder base64 = Base64.getEncoder();
		return base64.encodeToString(rsa.doFinal(aesKey.getEncoded())) + ":" + base64.encodeToString(iv) + ":"
				+ base64.encodeToString(aes.doFinal(text.getBytes("UTF-8")));
	}

	private static String snippet(String name, String value) {
		return "-----BEGIN " + name + "-----\n" + value.replaceAll("(.{64})", "$1\n") + "\n-----END " + name + "-----\n";
	}

	private void writeMail(String user, String subject, String body) throws IOException {
		mails++;
		String mail = "From: Earlgrey <earlgrey@localhost>\nTo: " + user + "\nSubject: " + subject + "\nMessage-ID: <" + mails + "."
				+ Long.toHexString(random.nextLong()) + "@earlgrey.localhost>\nContent-Type: text/plain\n\n" + body;
		Files.write(new File(mailFolder, mails + "-" + subject.replace(' ', '-') + ".eml").toPath(), mail.getBytes("UTF-8"));
	}

	private static String voterId(String user) throws RuntimeException {
		try {
			return "u" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(user.getBytes("UTF-8"))).substring(0, 12);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		EarlgreyServer server = new EarlgreyServer(Integer.parseInt(args[0]), new File(args[1]));
		server.start();
		System.out.println("Earlgrey server stand-in on 127.0.0.1:" + server.getPort() + ", mails to " + args[1]);
	}
}

/*
 * Stand-in for the Razor network (discovery, catalogue and nomination servers in one): a TCP
 * server on the loopback address speaking the line protocol of the Razor filter's
 * RazorCommandoGenerator and RazorCommunicationEngine. It keeps the users that register and, for
 * each signature, the users that reported it; a check answers p=1 with a confidence of ten per
 * reporter (at most 100) while anybody reports the signature, p=0 otherwise. It names itself as
 * the catalogue and the nomination server.
 *
 * Usage: RazorServer <port>
 */
package stub.razor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RazorServer {
	private final ServerSocket socket;
	private Thread acceptor;
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, Set<String>> reporters = new HashMap<String, Set<String>>();

	public RazorServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void start() {
		acceptor = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket client = socket.accept();
					new Thread(() -> converse(client)).start();
				} catch (IOException e) {
					// closed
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

	/** One client: the greeting, then one answer to each request until the client hangs up. */
	private void converse(Socket client) {
		String[] session = new String[2]; // the challenge, the user logged in
		try (Socket open = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
			Writer out = new OutputStreamWriter(client.getOutputStream(), "ISO-8859-1");
			out.write("sn=stand-in&srl=1&ep4=7542-10&bqs=1024\n");
			out.flush();
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				StringBuilder answer = new StringBuilder();
				if (line.equals("-")) {
					// a block: a request a line, or a whole mail reported or revoked (taken as it is)
					List<String> block = new ArrayList<String>();
					for (line = in.readLine(); line != null && !line.equals("."); line = in.readLine())
						block.add(line);
					if (!block.isEmpty() && (block.get(0).startsWith("a=rm&") || block.get(0).startsWith("a=revokem&"))) {
						answer.append("res=1");
					} else {
						answer.append("-");
						for (String request : block)
							answer.append('\n').append(answer(request, session));
						answer.append("\n.");
					}
				} else {
					answer.append(answer(line, session));
				}
				out.write(answer + "\n");
				out.flush();
			}
		} catch (IOException e) {
			// the client is gone
		}
	}

	private synchronized String answer(String request, String[] session) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : request.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
		String action = fields.getOrDefault("a", "");
		String signature = fields.get("e") + ":" + fields.get("s");
		Set<String> reporting = reporters.get(signature);
		switch (action) {
		case "g":
			return fields.get("pm") + "=127.0.0.1:" + getPort();
		case "c":
			// Confidence here only counts reporters, ten each up to 100, while the Razor network
			// weighs reports by the reporters' reputation.
			return (reporting == null || reporting.isEmpty() ? "p=0" : "p=1&cf=" + Math.min(100, 10 * reporting.size()));
		case "reg":
			passwords.put(fields.get("user"), fields.get("pass"));
			return "res=1";
		case "l":
			if (fields.containsKey("user")) {
				if (!passwords.containsKey(fields.get("user")))
					return "err=213";
				session[0] = Long.toHexString(new SecureRandom().nextLong());
				session[1] = fields.get("user");
				return "achal=" + session[0];
			}
			boolean known = session[0] != null && hmac(passwords.get(session[1]), session[0]).equals(fields.get("cr"));
			session[0] = null;
			if (!known)
				session[1] = null;
			return (known ? "res=1" : "res=0");
		case "r":
		case "revoke":
			if (session[1] == null || session[0] != null)
				return "err=202";
			if (reporting == null)
				reporters.put(signature, reporting = new HashSet<String>());
			boolean changed = (action.equals("r") ? reporting.add(session[1]) : reporting.remove(session[1]));
			return (changed ? "res=1" : "err=230");
		default:
			return "err=201";
		}
	}

	private static String hmac(String key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			return HexFormat.of().formatHex(mac.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		RazorServer server = new RazorServer(Integer.parseInt(args[0]));
		server.start();
		System.out.println("Razor server stand-in on 127.0.0.1:" + server.getPort());
	}
}

package ch.ethz.dcg.spamato.filter.razor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A line conversation with one Razor server (host or host:port, port 2703 by default). On connect
 * the server greets with one line of key=value pairs joined by '&amp;', among them ep4 (the
 * parameter of signature engine 4) and bqs (the largest mail body it takes, in KB). An answer is
 * one line, or a block of lines from a line "-..." to a line ".".
 */
public class RazorServerConnection {
	public static final int DEFAULT_PORT = 2703;
	private static final int TIMEOUT_MILLIS = 15000;

	private final String host;
	private final int port;
	private Socket socket;
	private BufferedReader in;
	private Writer out;
	private String ep4;
	private int bqs;

	public RazorServerConnection(String server) {
		// The last colon splits host from port, so "host:2704" gives port 2704. A port that is not
		// a number makes the constructor throw NumberFormatException.
		int colon = server.lastIndexOf(':');
		this.host = (colon < 0 ? server : server.substring(0, colon)).trim();
		this.port = (colon < 0 ? DEFAULT_PORT : Integer.parseInt(server.substring(colon + 1).trim()));
	}

	public void connect() throws RazorServerConnectionException {
		// Any earlier socket is dropped so a second connect starts fresh.
		disconnect();
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
			// Reads also time out after 15 seconds. The timeout arrives as an IOException and
			// counts as a failed connect or a null answer.
			socket.setSoTimeout(TIMEOUT_MILLIS);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			out = new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1");
			String greeting = in.readLine();
			if (greeting == null)
				throw new IOException("no greeting");
			// Keys other than ep4 and bqs are ignored. A key the greeting lacks keeps its earlier
			// value, which is null or 0 on a first connect.
			for (String pair : greeting.trim().split("&")) {
				if (pair.startsWith("ep4="))
					ep4 = pair.substring(4);
				else if (pair.startsWith("bqs="))
					bqs = Integer.parseInt(pair.substring(4));
			}
		} catch (IOException | NumberFormatException e) {
			// A bqs that is not a number fails the connect just like a network error.
			disconnect();
			throw new RazorServerConnectionException("Unable to connect to the Razor server " + host + ":" + port + ": " + e);
		}
	}

	public void disconnect() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// closed anyway
		}
		socket = null;
	}

	public boolean isConnected() {
		return socket != null && !socket.isClosed();
	}

	public void sendLine(String line) throws RazorServerConnectionException {
		if (!send(line))
			throw new RazorServerConnectionException("Unable to send to the Razor server " + host + ":" + port);
	}

	/**
	 * Sends a block of lines; a failure shows as a null answer.
	 */
	public void sendMultiLine(String lines) {
		send(lines);
	}

	private boolean send(String text) {
		if (!isConnected())
			return false;
		try {
			out.write(text + "\n");
			out.flush();
			return true;
		} catch (IOException e) {
			disconnect();
			return false;
		}
	}

	/**
	 * The next answer of the server, the lines of a block joined by '\n'; null when the
	 * conversation broke off.
	 */
	public String getAnswer() {
		if (!isConnected())
			return null;
		try {
			String line = in.readLine();
			// A line that does not start with "-" is the whole answer.
			if (line == null || !line.startsWith("-"))
				return line;
			StringBuilder block = new StringBuilder(line);
			do {
				line = in.readLine();
				// End of stream inside a block drops the whole block. A complete block ends with
				// the "." line.
				if (line == null)
					return null;
				block.append('\n').append(line);
			} while (!line.equals("."));
			return block.toString();
		} catch (IOException e) {
			disconnect();
			return null;
		}
	}

	public String getServerEp4() throws RazorServerConnectionException {
		if (!isConnected() || ep4 == null)
			throw new RazorServerConnectionException("No engine 4 parameter from the Razor server " + host + ":" + port);
		return ep4;
	}

	public int getBQS() {
		return bqs;
	}
}

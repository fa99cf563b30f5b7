package ch.ethz.dcg.spamato.webconfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/**
 * Requests to the web configuration in the tests.
 */
public final class Http {
	public final int status;
	public final String type;
	public final String location;
	public final byte[] body;

	private Http(HttpURLConnection connection) throws IOException {
		status = connection.getResponseCode();
		type = connection.getContentType();
		location = connection.getHeaderField("Location");
		// For status 400 and above the body is read from the error stream, which may be null; that
		// gives an empty body.
		InputStream in = (status < 400 ? connection.getInputStream() : connection.getErrorStream());
		body = (in == null ? new byte[0] : in.readAllBytes());
	}

	public String text() {
		// Decoded with the platform default charset.
		return new String(body);
	}

	/** A GET or (with a form body) a POST, not following redirects. */
	public static Http request(int port, String path, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// Redirects are not followed, so a 303 and its Location reach the caller.
		connection.setInstanceFollowRedirects(false);
		if (form != null) {
			connection.setDoOutput(true);
			// Writing a body makes the request a POST.
			connection.getOutputStream().write(form.getBytes("UTF-8"));
		}
		return new Http(connection);
	}

	public static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}
}

/*
 * Carries serialized messages as length-prefixed frames. A server thread calls receive, which
 * loops reading a frame, decoding it with the subclass's object stream and passing it to
 * handleMessage while holding the manager's monitor, so messages of all connections sharing that
 * manager are handled one at a time. sendMessage writes frames back on the same channel. The
 * static request uses the same framing over a blocking socket for a single question and answer.
 */
package ch.ethz.dcg.spamato.peerato.common;

import ch.ethz.dcg.spamato.peerato.common.msg.Message;
import ch.ethz.dcg.spamato.peerato.common.util.ObjectStream;
import ch.ethz.dcg.spamato.peerato.common.util.XmlObjectStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

/**
 * A connection of a peerato server. Messages travel as frames: the length of the message (four
 * bytes), then the message as its object stream writes it.
 */
public abstract class Connection {
	/**
	 * Bounds both the connect and each read in request; a slower server makes the read throw a
	 * SocketTimeoutException, which request passes on as an IOException.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	private final SocketChannel channel;

	public Connection(SocketChannel channel) {
		this.channel = channel;
	}

	protected abstract ObjectStream getObjectStream();

	protected abstract void handleMessage(Message message, int length);

	/** Reads messages and hands each to handleMessage, under the server's lock, until closed. */
	void receive(ConnectionManager manager) {
		try {
			InputStream in = Channels.newInputStream(channel);
			while (channel.isOpen()) {
				// Blocks until a whole frame has arrived; the length given to handleMessage counts
				// the frame's bytes without the four-byte prefix.
				byte[] frame = readFrame(in);
				Message message = (Message) decode(getObjectStream(), frame);
				synchronized (manager) {
					handleMessage(message, frame.length);
				}
			}
		} catch (EOFException e) {
			close("closed by the other side");
		} catch (Exception e) {
			// A close from elsewhere makes the blocked read fail; this check keeps that case from
			// being closed and logged again as an unreadable message.
			if (channel.isOpen())
				close("unreadable message: " + e);
		}
	}

	public InetAddress getInetAddress() {
		return channel.socket().getInetAddress();
	}

	public void sendMessage(Message message, MessageSentListener listener) {
		try {
			writeFrame(Channels.newOutputStream(channel), encode(getObjectStream(), message));
			// The listener is told only after the whole frame, prefix and body, was written and
			// flushed; on failure the connection is closed and the listener is not told.
			if (listener != null)
				listener.onMessageSent();
		} catch (IOException e) {
			close("unable to send: " + e);
		}
	}

	public void close(String reason) {
		ConnectionManager.getInstance().getLogger().fine(this + " closed: " + reason);
		try {
			channel.close();
		} catch (IOException e) {
			// closed anyway
		}
	}

	/**
	 * Sends one message to a peerato server and returns its answer; null when the server closes
	 * the connection without one.
	 */
	public static Message request(String host, int port, Message message) throws IOException {
		ObjectStream stream = new XmlObjectStream();
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
			socket.setSoTimeout(TIMEOUT_MILLIS);
			writeFrame(socket.getOutputStream(), encode(stream, message));
			return (Message) decode(stream, readFrame(socket.getInputStream()));
		} catch (EOFException e) {
			// The server closed the connection before a full answer frame arrived.
			return null;
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	private static byte[] encode(ObjectStream stream, Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = stream.createObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		return bytes.toByteArray();
	}

	private static Object decode(ObjectStream stream, byte[] frame) throws IOException, ClassNotFoundException {
		return stream.createObjectInputStream(new ByteArrayInputStream(frame)).readObject();
	}

	private static void writeFrame(OutputStream out, byte[] frame) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		// Written big-endian, so a 300-byte message goes out as the bytes 0 0 1 44 followed by its
		// 300 bytes.
		data.writeInt(frame.length);
		data.write(frame);
		data.flush();
	}

	private static byte[] readFrame(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] frame = new byte[data.readInt()];
		// Waits until every byte of the frame has arrived, or throws EOFException when the stream
		// ends first.
		data.readFully(frame);
		return frame;
	}
}

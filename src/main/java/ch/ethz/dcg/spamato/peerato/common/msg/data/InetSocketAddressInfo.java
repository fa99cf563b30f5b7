/*
 * Holds a peer's listening address as an IP string and a port, a serializable value whose equality
 * and hash cover both fields.
 */
package ch.ethz.dcg.spamato.peerato.common.msg.data;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * The address a peer listens on: its IP address and port.
 */
public class InetSocketAddressInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String address;
	private final int port;

	public InetSocketAddressInfo(InetAddress address, int port) {
		this.address = address.getHostAddress();
		this.port = port;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public boolean equals(Object other) {
		return other instanceof InetSocketAddressInfo && ((InetSocketAddressInfo) other).address.equals(address)
				&& ((InetSocketAddressInfo) other).port == port;
	}

	public int hashCode() {
		return address.hashCode() * 31 + port;
	}

	public String toString() {
		return address + ":" + port;
	}
}

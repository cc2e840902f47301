package app.util;

import app.structure.Peer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * ConnectionTest tries to open a connection to a peer's comm port.
 */
public class ConnectionTest {
	private static final int CONNECT_TIMEOUT = 2000;

	private Peer peer;

	public ConnectionTest(Peer peer) {
		this.peer = peer;
	}

	//* the peer's address if a connection opens within CONNECT_TIMEOUT, else null
	public InetAddress testConnection() {
		try (Socket socket = new Socket()) {
			InetAddress address = InetAddress.getByName(peer.getAddress());
			socket.connect(new InetSocketAddress(address, peer.getCommPort()), CONNECT_TIMEOUT);
			return address;
		} catch (IOException e) {
			return null;
		}
	}
}

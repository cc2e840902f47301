package app.structure;

import java.net.InetAddress;

/**
 * Peer is a node of the group; toString() is id@address:commPort.
 */
public class Peer {
	private String id;
	private String address;
	private int commPort;
	private InetAddress addressToUse;

	public Peer(String id, String address, int commPort) {
		this.id = id;
		this.address = address;
		this.commPort = commPort;
	}

	//* reads toString()'s form back
	public static Peer createPeer(String peer) {
		int at = peer.indexOf('@');
		int colon = peer.lastIndexOf(':');
		return new Peer(peer.substring(0, at), peer.substring(at + 1, colon),
				Integer.parseInt(peer.substring(colon + 1)));
	}

	public String getId() {
		return this.id;
	}

	//* the address the peer announces
	public String getAddress() {
		return this.address;
	}

	public int getCommPort() {
		return this.commPort;
	}

	//* the address found to reach the peer, null until tested
	public InetAddress getAddressToUse() {
		return this.addressToUse;
	}

	public void setAddressToUse(InetAddress addressToUse) {
		this.addressToUse = addressToUse;
	}

	public String toString() {
		return id + "@" + address + ":" + commPort;
	}
}

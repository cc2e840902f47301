package app.structure;

import app.comms.SendChannel;

/**
 * PendingLink is a link asked for and not yet acknowledged.
 */
public class PendingLink {
	private Peer peer;
	private PeerLink peerLink;
	private SendChannel channel;

	public PendingLink(Peer peer, PeerLink peerLink, SendChannel channel) {
		this.peer = peer;
		this.peerLink = peerLink;
		this.channel = channel;
	}

	public Peer getPeer() {
		return this.peer;
	}

	public PeerLink getPeerLink() {
		return this.peerLink;
	}

	public SendChannel getChannel() {
		return this.channel;
	}
}

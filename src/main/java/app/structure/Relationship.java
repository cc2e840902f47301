package app.structure;

import app.comms.Channels;

/**
 * Relationship is this node's link to its parent or to one child.
 */
public class Relationship {
	private Peer peer;
	private boolean parent;
	private Channels channels;

	public Relationship(Peer peer, boolean parent, Channels channels) {
		this.peer = peer;
		this.parent = parent;
		this.channels = channels;
	}

	public Peer getPeer() {
		return this.peer;
	}

	public boolean isParent() {
		return this.parent;
	}

	public Channels getChannels() {
		return this.channels;
	}
}

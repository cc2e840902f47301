/*
 * Maps a peer id to the one pending link asked of that peer. A second put for the same id replaces
 * the first, and remove hands the entry out once and returns null after that.
 */
package app.structure;

import app.comms.SendChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PendingLinkContainer holds the pending links by peer id.
 */
public class PendingLinkContainer {
	private Map<String, PendingLink> links = new ConcurrentHashMap<>();

	public void put(Peer peer, PeerLink link, SendChannel channel) {
		links.put(peer.getId(), new PendingLink(peer, link, channel));
	}

	public PendingLink remove(String peerId) {
		return links.remove(peerId);
	}
}

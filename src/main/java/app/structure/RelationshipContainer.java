/*
 * Keeps at most one parent and any number of children, each a Relationship that bundles the peer
 * with its send and receive channels. Changes to the parent are synchronized, while readers copy
 * the volatile field once and so see either the old parent or the new one. Children sit in a
 * concurrent map keyed by peer id, and a later add for the same id replaces the earlier entry.
 */
package app.structure;

import app.comms.Channels;
import app.comms.RcvChannel;
import app.comms.SendChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RelationshipContainer holds this node's parent and children.
 */
public class RelationshipContainer {
	private Log logStructure = LogFactory.getLog("MoMoStructureLog");

	private volatile Relationship parent;
	private Map<String, Relationship> children = new ConcurrentHashMap<>();

	//* false when a parent is already there
	public synchronized boolean addParent(Peer peer, RcvChannel rC, SendChannel sC) {
		if (parent != null) {
			return false;
		}
		parent = new Relationship(peer, true, new Channels(sC, rC));
		return true;
	}

	public void addChildren(Peer peer, RcvChannel rC, SendChannel sC) {
		children.put(peer.getId(), new Relationship(peer, false, new Channels(sC, rC)));
	}

	//* removes the relationship with id only when it reads from rC
	public synchronized Relationship remove(String id, RcvChannel rC) {
		// An id that matches the parent is taken as the parent, even if a child has the same id.
		Relationship rs = isParent(id) ? parent : children.get(id);
		// The receive channel is compared by identity. A CLOSE or a failure read on an older
		// channel of a peer that reconnected leaves the newer relationship in place.
		if (rs == null || rs.getChannels().getRcvChannel() != rC) {
			return null;
		}
		// The inner remove takes the same lock again, so the check and the removal happen as one
		// step.
		return remove(id);
	}

	public synchronized Relationship remove(String id) {
		return isParent(id) ? removeParent() : children.remove(id);
	}

	public boolean isParent(String id) {
		Relationship rs = parent;
		return rs != null && rs.getPeer().getId().equals(id);
	}

	public boolean isChild(String id) {
		return children.containsKey(id);
	}

	public boolean hasParent() {
		return parent != null;
	}

	public synchronized Relationship removeParent() {
		Relationship rs = parent;
		parent = null;
		return rs;
	}

	//* null without a parent
	public SendChannel getParentChannel() {
		Relationship rs = parent;
		return rs == null ? null : rs.getChannels().getSendChannel();
	}

	//* a copy, so other threads may add or remove meanwhile
	public Collection<SendChannel> getChildrenChannel() {
		Collection<SendChannel> channels = new ArrayList<>();
		for (Relationship rs : children.values()) {
			channels.add(rs.getChannels().getSendChannel());
		}
		return channels;
	}

	//* closes all
	public synchronized void clear() {
		if (parent != null) {
			removeParent().getChannels().closeChannels();
		}
		for (Relationship rs : children.values()) {
			// closeChannels sends no CLOSE, so the peers notice only when their reads fail.
			rs.getChannels().closeChannels();
		}
		children.clear();
	}

	public void display() {
		Relationship rs = parent;
		logStructure.debug("Parent: " + (rs == null ? null : rs.getPeer()) + ", children: " + children.keySet());
	}
}

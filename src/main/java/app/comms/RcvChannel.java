/*
 * Runs one thread for each accepted connection. The thread reads UTF messages until the socket
 * fails, parses each one into a Message and acts on its type through CommsManager and
 * StatusManager. The first link message (LINKUP, LINKUP_ACK, NEW_PARENT_ACK or NEW_PARENT) sets
 * peerId, which ties the channel to one peer. If reading breaks while the channel was not closed
 * on purpose, the peer is dropped from both managers and own messages are held by the Delayer.
 */
package app.comms;

import app.config.AppConfig;
import app.status.StatusManager;
import app.structure.Message;
import app.structure.Peer;
import app.structure.PeerLink;
import app.structure.PendingLink;
import app.structure.Relationship;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RcvChannel reads the messages of one accepted connection and dispatches them.
 */
public class RcvChannel extends Thread {
	private Log log = LogFactory.getLog("MoMoStructureLog");
	private Log logRcved = LogFactory.getLog("MoMoMsgRcvLog");

	private Socket socket;
	//* the peer this channel belongs to, once a link message arrives on it
	private String peerId;
	private volatile boolean closed;

	public RcvChannel(Socket socket) {
		this.socket = socket;
	}

	public void run() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				// readUTF blocks until a whole message is in and throws IOException when the
				// socket closes or the stream ends, which leaves the loop.
				String wire = in.readUTF();
				logRcved.debug("Rcved: " + wire);
				try {
					dispatch(Message.parse(wire));
				} catch (IOException e) {
					log.error("Cannot answer " + wire, e);
				}
			}
		} catch (IOException e) {
			//* broken without having been closed on purpose
			if (!closed && peerId != null) {
				log.info("Lost peer " + peerId);
				// From here on, own messages are held until the Delayer is freed.
				Delayer.getInstance().delay();
				StatusManager.getInstance().removeAssociationOnPeer(peerId);
				CommsManager.getInstance().removeAssociationOnPeer(peerId, this);
			}
		}
		// Marks the channel closed on the lost-peer path too, so a later failure is not taken for
		// a new loss.
		close();
	}

	//* closes on purpose
	public void close() {
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			log.debug("Close: " + e);
		}
	}

	private void dispatch(Message msg) throws IOException {
		CommsManager manager = CommsManager.getInstance();
		StatusManager statusManager = StatusManager.getInstance();
		String type = msg.getMsgType();
		String source = msg.getSourceId();
		String myId = AppConfig.getInstance().getId();
		switch (type) {
		case "LINKUP":
			// The new PeerLink names the sender as child and this node as parent. The pending link
			// has no send channel of its own.
			peerId = source;
			manager.ackLinkup(this, new PendingLink(Peer.createPeer(msg.getMsg()), new PeerLink(source, myId), null));
			break;
		case "LINKUP_ACK":
		case "NEW_PARENT_ACK":
			peerId = source;
			// removePendingPeer gives back the link this node asked for. Its send channel and this
			// receive channel become the parent relationship.
			PendingLink pendLink = manager.removePendingPeer(source);
			manager.addParent(pendLink.getPeer(), this, pendLink.getChannel());
			if (type.equals("LINKUP_ACK")) {
				statusManager.addPeer(pendLink.getPeer(), type);
				statusManager.addPeerLink(pendLink.getPeerLink());
				// Only a first join clears the root. NEW_PARENT_ACK leaves the peer list and the
				// root as they are.
				statusManager.setRoot(null);
			}
			break;
		case "NEW_PARENT":
			peerId = source;
			manager.ackJoinNewParent(this, Peer.createPeer(msg.getMsg()));
			break;
		case "CLOSE":
			// remove gives null unless the relationship still reads from this channel, so a CLOSE
			// on a stale channel closes nothing.
			Relationship rs = manager.remove(source, this);
			if (rs != null) {
				rs.getChannels().closeChannels();
			}
			break;
		case "PING":
			log.debug("PING from " + source);
			break;
		case "USER_DATA":
			//* up to the root, then down to every node
			if (msg.getForwardType().equals("FORWARD_UP") && !statusManager.isRoot()) {
				manager.forwardUp(msg);
				break;
			}
			// For example, a FORWARD_UP message at a node that is not root goes only to the
			// parent. At the root it turns FORWARD_DOWN and goes to the children.
			msg.setForwardType("FORWARD_DOWN");
			manager.forwardDown(msg);
			// Own messages are skipped here because RcvLoopback delivers them. isNew drops repeats
			// and reports any ids that were skipped.
			if (!source.equals(myId) && CommsHistory.getInstance().isNew(msg)) {
				manager.rcvMsg(msg);
			}
			break;
		case "STATUS":
			statusManager.addPeer(Peer.createPeer(msg.getMsg()), type);
			break;
		case "NEW_PEER_LINKUP":
			// The payload is peer|link. For example, 4@host:5004|4,2,0 adds peer 4 and the link
			// with child 4 and parent 2.
			String[] peerAndLink = msg.getMsg().split("\\|");
			statusManager.addPeer(Peer.createPeer(peerAndLink[0]), type);
			statusManager.addPeerLink(PeerLink.createPeerLink(peerAndLink[1]));
			break;
		case "RESTRUCTURE_REQUIRED":
			//* a peer dropped already has had its restructure
			if (statusManager.removeAssociationOnPeer(msg.getMsg())) {
				Delayer.getInstance().delay();
				manager.restructureRequired(msg);
			}
			break;
		case "ELECTION":
			manager.startElection(msg.getMsg());
			// The sender's id counts as a vote, so it is read as a number.
			manager.vote(Integer.parseInt(source));
			break;
		case "RESTRUCTURE":
			manager.restructure(msg);
		}
		// Structure messages are logged only once the channel knows its peer. The tests wait on
		// this text, for example LINKUP_ACK from 1.
		if (peerId != null && !type.equals("USER_DATA") && !type.equals("PING")) {
			log.info(type + " from " + source);
		}
	}
}

/*
 * A thread that adds its own numeric id to the candidates, broadcasts ELECTION over the status
 * channel and waits VOTING_TIME ms for other ids to arrive through storeCandidateId. If it is not
 * stopped and its id is the lowest held, it makes itself root and runs restructure. restructure
 * lays out a tree from StatusManager's peers and links and broadcasts it as RESTRUCTURE.
 */
package app.status;

import app.comms.CommsManager;
import app.config.AppConfig;
import app.structure.Message;
import app.structure.Peer;
import app.structure.PeerLink;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RootElection votes for a new root: the lowest id heard within VOTING_TIME wins.
 */
public class RootElection extends Thread {
	private static final long VOTING_TIME = 2000;

	private Log logStructure = LogFactory.getLog("MoMoStructureLog");

	private String electionType;
	private ConcurrentSkipListSet<Integer> candidateIds = new ConcurrentSkipListSet<>();
	private volatile boolean stopped;

	public void setElectionType(String electionType) {
		this.electionType = electionType;
	}

	public void storeCandidateId(int candidateId) {
		candidateIds.add(candidateId);
	}

	public void stopEvent() {
		stopped = true;
		interrupt();
	}

	public void run() {
		String id = AppConfig.getInstance().getId();
		candidateIds.add(Integer.parseInt(id));
		StatusManager.getInstance().broadcast(new Message("BROADCAST", id, "ELECTION", electionType));
		try {
			Thread.sleep(VOTING_TIME);
		} catch (InterruptedException e) {
			return;
		}
		// For example, candidates 3, 5 and 7 elect 3. Node 5 sees 3 as first and stays quiet.
		if (!stopped && candidateIds.first() == Integer.parseInt(id)) {
			logStructure.info("Elected root (" + electionType + ")");
			StatusManager.getInstance().setMeAsRoot();
			restructure();
		}
	}

	//* root only: places each known peer under a linked peer already placed, the rest under
	//* the root, and sends root|child|parent|child|parent...
	public void restructure() {
		StatusManager statusManager = StatusManager.getInstance();
		Peer me = AppConfig.getInstance().getMe();
		Map<String, Peer> unplaced = new HashMap<>();
		for (Peer peer : statusManager.getPeers()) {
			unplaced.put(peer.getId(), peer);
		}
		// The root goes into placed first, so links that touch it place its neighbours first.
		unplaced.remove(me.getId());
		Map<String, Peer> placed = new HashMap<>();
		placed.put(me.getId(), me);
		StringBuilder structure = new StringBuilder(me.toString());
		boolean progress = true;
		while (progress) {
			progress = false;
			for (PeerLink link : statusManager.getPeerLinks()) {
				String[] ends = {link.getChildId(), link.getParentId()};
				for (int i = 0; i < 2; i++) {
					Peer parent = placed.get(ends[1 - i]);
					// Each link is tried both ways. With i=0 the child end hangs under a placed
					// parent end; with i=1 the parent end hangs under a placed child end. The loop
					// repeats while a pass places anyone. For example, with root 1 and links 2,1
					// and 3,2, peer 2 ends under 1 and 3 under 2 in any map order.
					Peer child = parent == null ? null : unplaced.remove(ends[i]);
					if (child != null) {
						placed.put(child.getId(), child);
						structure.append("|" + child + "|" + parent);
						progress = true;
					}
				}
			}
		}
		// Peers with no chain of links to a placed peer hang directly under the root.
		for (Peer peer : unplaced.values()) {
			structure.append("|" + peer + "|" + me);
		}
		Message msg = new Message("BROADCAST", me.getId(), "RESTRUCTURE", structure.toString());
		logStructure.info("Restructure: " + msg.getMsg());
		statusManager.broadcast(msg);
		// The root applies the layout itself as well, because broadcast skips this node.
		CommsManager.getInstance().restructure(msg);
	}
}

/*
 * A singleton that keeps the known peers (this node from construction on), the links keyed by
 * child id and the current root, using concurrent maps and a volatile field so many threads can
 * read them. broadcast reaches each other known peer through a fresh SendChannel per message; the
 * status thread and RootElection use it. Daemon threads run the loops: one status thread that
 * broadcasts this node every STATUS_PERIOD ms and pings through CommsManager, and one latency
 * thread per peer that ends once the peer is removed. AppConfig must be loaded before the first
 * getInstance, because me is read from it then.
 */
package app.status;

import app.comms.CommsManager;
import app.comms.SendChannel;
import app.config.AppConfig;
import app.structure.Message;
import app.structure.Peer;
import app.structure.PeerLink;
import app.util.ConnectionTest;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * StatusManager knows every peer (this node included), their links and the root, and
 * reaches every peer through the status channel.
 */
public class StatusManager {
	private static final long STATUS_PERIOD = 3000;

	private Log log = LogFactory.getLog("MoMoAppLog");

	private static StatusManager manager;

	private Peer me = AppConfig.getInstance().getMe();
	private volatile Peer root;
	private Map<String, Peer> peers = new ConcurrentHashMap<>();
	//* links by child id
	private Map<String, PeerLink> links = new ConcurrentHashMap<>();
	private Map<String, AtomicInteger> workload = new ConcurrentHashMap<>();
	private Map<String, Long> timeJoined = new ConcurrentHashMap<>();
	private Map<String, Long> timeStable = new ConcurrentHashMap<>();

	private StatusManager() {
		peers.put(me.getId(), me);
	}

	public static synchronized StatusManager getInstance() {
		if (manager == null) {
			manager = new StatusManager();
		}
		return manager;
	}

	public void addPeer(Peer peer, String caller) {
		// putIfAbsent keeps the first Peer object seen for an id, so a later STATUS with another
		// address does not replace it.
		if (peers.putIfAbsent(peer.getId(), peer) == null) {
			log.info("Peer " + peer + " added by " + caller);
		}
	}

	public void addPeerLink(PeerLink link) {
		// There is one link per child, so a newer link for the same child replaces the older one.
		links.put(link.getChildId(), link);
	}

	public Collection<Peer> getPeers() {
		return peers.values();
	}

	public Collection<PeerLink> getPeerLinks() {
		return links.values();
	}

	public void setRoot(Peer root) {
		this.root = root;
	}

	public void setMeAsRoot() {
		setRoot(me);
	}

	public boolean isRoot() {
		Peer current = root;
		// The volatile field is read once, so a concurrent setRoot cannot change it between the
		// null check and the compare.
		return current != null && current.getId().equals(me.getId());
	}

	//* false when the peer was not known
	public boolean removeAssociationOnPeer(String id) {
		// Links go even when the peer is unknown. Only the return value depends on the peers map.
		links.values().removeIf(link -> link.getChildId().equals(id) || link.getParentId().equals(id));
		if (peers.remove(id) == null) {
			return false;
		}
		log.info("Peer " + id + " removed");
		return true;
	}

	//* the status channel: a short connection to every other known peer
	public void broadcast(Message msg) {
		for (Peer peer : peers.values()) {
			// This is an identity check. me is the object the constructor put in, and putIfAbsent
			// never replaces it.
			if (peer != me) {
				try {
					// Each message to each peer opens and closes its own connection. An
					// unreachable peer costs up to the connect timeout and is only logged.
					SendChannel channel = new SendChannel(InetAddress.getByName(peer.getAddress()), peer.getCommPort());
					channel.put(msg.toString());
					channel.close();
				} catch (IOException e) {
					log.debug("Status channel cannot reach " + peer + ": " + e);
				}
			}
		}
	}

	public void incrementWorkload(String source) {
		// computeIfAbsent creates the counter once per source, so every concurrent increment is
		// counted.
		workload.computeIfAbsent(source, id -> new AtomicInteger()).incrementAndGet();
	}

	public void calWorkload(String caller) {
		int total = 0;
		for (AtomicInteger count : workload.values()) {
			total += count.get();
		}
		log.debug(caller + ": workload " + total + " by source " + workload);
	}

	public void noteTimeJoined(String id) {
		timeJoined.put(id, System.currentTimeMillis());
	}

	//* the known peers count as stable from now
	public void timeResetExistingPeers() {
		long now = System.currentTimeMillis();
		for (String id : peers.keySet()) {
			timeStable.put(id, now);
		}
	}

	public void displayStabMap(String caller) {
		log.debug(caller + ": joined " + timeJoined + ", stable since " + timeStable);
	}

	//* measures the connect time to the peer on its link until the peer is gone
	public void addLatMeasureThread(Peer peer) {
		startThread("Latency " + peer.getId(), () -> {
			// Ends once removeAssociationOnPeer takes the peer out of peers.
			while (peers.containsKey(peer.getId())) {
				long start = System.currentTimeMillis();
				PeerLink link = links.get(peer.getId());
				// The measured time includes the address lookup and the connect. The link is
				// looked up with the peer as child, so the latency is set only where the peer is
				// the child.
				if (new ConnectionTest(peer).testConnection() != null && link != null) {
					link.setLatency(System.currentTimeMillis() - start);
				}
				Thread.sleep(STATUS_PERIOD);
			}
		});
	}

	//* sends STATUS to all known peers and pings the parent every STATUS_PERIOD
	public void startStatusThread() {
		startThread("Status", () -> {
			while (true) {
				// Runs until the process exits. As a daemon thread it does not keep the JVM alive.
				broadcast(new Message("BROADCAST", me.getId(), "STATUS", me.toString()));
				CommsManager.getInstance().ping();
				Thread.sleep(STATUS_PERIOD);
			}
		});
	}

	private interface Loop {
		/**
		 * Lets loop bodies call Thread.sleep without a try/catch of their own.
		 */
		void run() throws InterruptedException;
	}

	private static void startThread(String name, Loop loop) {
		Thread thread = new Thread(() -> {
			try {
				loop.run();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and lets the thread end.
				Thread.currentThread().interrupt();
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
	}
}

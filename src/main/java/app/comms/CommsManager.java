/*
 * Keeps this peer's tree links as a single shared instance: peers that were sent a join request
 * but have not answered are held in a pending container, and established parents and children are
 * held with their send and receive channels. The join handshakes (linkup with ackLinkup,
 * joinNewParent with ackJoinNewParent) each open a SendChannel, send a NO_FORWARD control message
 * and record the peer as pending or as a child. Outgoing messages go up to the parent on a
 * non-root peer and down to every child on the root, and USER_DATA is also echoed to a local
 * loopback. The election and restructure methods start RootElection and ElectionTimeout threads,
 * and restructure reads an elected layout to rejoin a new parent. Most methods that change state
 * are synchronized on the instance, but rcvMsg, send, the forward methods and the safeJoin
 * accessors are not.
 */
package app.comms;

import app.config.AppConfig;
import app.multicast.Msg;
import app.multicast.MsgRcvListener;
import app.status.ElectionTimeout;
import app.status.RootElection;
import app.status.StatusManager;
import app.structure.Message;
import app.structure.Peer;
import app.structure.PeerLink;
import app.structure.PendingLink;
import app.structure.PendingLinkContainer;
import app.structure.Relationship;
import app.structure.RelationshipContainer;
import app.util.ConnectionTest;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CommsManager keeps track of all the tcp structure connections
 * of the local host.
 */
public class CommsManager {
	/**
	 * Four named loggers: general, structure changes, sent traffic and received traffic. Most
	 * events are written both to the general log and to one of the specific ones.
	 */
	private Log log = LogFactory.getLog("MoMoAppLog");
	private Log logStructure = LogFactory.getLog("MoMoStructureLog");
	private Log logSent = LogFactory.getLog("MoMoMsgSentLog");
	private Log logRcved = LogFactory.getLog("MoMoMsgRcvLog");

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static CommsManager manager;

	//* private variables
	private RcvListener listener;
	/**
	 * Current election thread. startElection replaces it only once the previous thread is no
	 * longer alive. startRestructure may create one without starting it.
	 */
	private RootElection elector;
	/**
	 * Current election timeout thread, replaced under the same alive check as the elector.
	 */
	private ElectionTimeout electionTimeout;
	/**
	 * Peers that were sent LINKUP or NEW_PARENT and have not yet answered, keyed by peer id for
	 * removePendingPeer. The link is null for entries made by joinNewParent.
	 */
	private PendingLinkContainer pendContainer;
	/**
	 * Established parent and child relationships with their channels. Forwarding, restructuring
	 * and removal all read it.
	 */
	private RelationshipContainer rsContainer;
	/**
	 * Upper-layer receiver. While it is null, received messages and loss reports are discarded.
	 */
	private MsgRcvListener msgListener;

	/**
	 * Used only as a monitor, so that concurrent rcvMsg callers hand messages to the listener one
	 * at a time.
	 */
	private Boolean msgRcvedLock = new Boolean(false);

	/**
	 * Channel that receives this peer's own USER_DATA messages, so that the local receive path
	 * sees them too.
	 */
	private RcvLoopback loopback;

	/**
	 * Flag raised by setSafeJoin and cleared by ping and resetSafeJoin.
	 */
	private AtomicBoolean safeJoin = new AtomicBoolean(false);
	
    /**
     * Both containers start empty, and no socket is opened until listen() is called.
     */
    private CommsManager() {
    	this.pendContainer = new PendingLinkContainer();
    	this.rsContainer = new RelationshipContainer();
    	this.loopback = new RcvLoopback();
    }

    public static CommsManager getInstance()
    {
      if (manager == null) {
    	  manager = new CommsManager();
      }
      return manager;
    }

    /**
     * Requesting side of a link-up. The parent is recorded as pending, with the link, before
     * LINKUP is sent, so it is not treated as a parent until it is confirmed. The LINKUP body is
     * this peer's own string form.
     */
    public synchronized void linkup(Peer parent, PeerLink link) throws IOException
    {
    	SendChannel parentChannel = new SendChannel(parent.getAddressToUse(),parent.getCommPort());
    	pendingPeer(parent, link, parentChannel);

    	Peer me = (AppConfig.getInstance()).getMe();
		Message msg = new Message("NO_FORWARD", me.getId(), "LINKUP", me.toString());
    	parentChannel.put(msg.toString());
    }

    /**
     * Accepting side of a link-up. The child gets a reachable address, is added as a child and
     * registered with StatusManager, and then receives LINKUP_ACK. After that the new link is
     * broadcast to the whole group and the workload, join-time and stabilisation bookkeeping is
     * updated, followed by latency measurement.
     */
    public synchronized void ackLinkup(RcvChannel rcvChannel, PendingLink pendLink) throws IOException
    {
    	Peer child = pendLink.getPeer();
    	PeerLink childLink = pendLink.getPeerLink();

    	// test connectivity before adding new child
    	InetAddress address = child.getAddressToUse();
    	// No address chosen yet, so ConnectionTest probes the peer and stores whatever it finds,
    	// possibly null.
    	if (address == null) {
    		ConnectionTest testConnection = new ConnectionTest(child);
    		address = testConnection.testConnection();
    		child.setAddressToUse(address);
    	}
    	// An unreachable child fails here, before any container or status state has changed.
    	if (child.getAddressToUse() == null) {
    		throw new IOException();
    	}

    	SendChannel childChannel = new SendChannel(child.getAddressToUse(), child.getCommPort());
    	// The child is recorded before LINKUP_ACK is sent.
    	addChild(child, rcvChannel, childChannel);

    	StatusManager statusManager = StatusManager.getInstance();
        statusManager.addPeer(child, "ackLinkup");
        statusManager.addPeerLink(childLink);

    	Peer me = (AppConfig.getInstance()).getMe();
		childChannel.put((new Message("NO_FORWARD", me.getId(), "LINKUP_ACK", me.toString())).toString());

    	// The broadcast body is the child and its link joined by "|", for example
    	// "childString|linkString".
    	StatusManager.getInstance().broadcast(
    			new Message("BROADCAST", me.getId(), "NEW_PEER_LINKUP",
    					child.toString() + "|" + childLink.toString()));
        statusManager.calWorkload("ackLinkup");

        //* manually add new peer join time
        (StatusManager.getInstance()).noteTimeJoined(child.getId());

        //* peers stabilized for a while
        statusManager.timeResetExistingPeers();
        statusManager.displayStabMap("ackLinkup");

        // Latency measurement toward the child starts only after all the bookkeeping above is
        // done.
        statusManager.addLatMeasureThread(child);
    }

    /**
     * Used during restructuring. Both a null parent and an unreachable parent raise
     * ConnectException, which is the exception restructure catches to drop the parent and ask for
     * a new layout. Here the parent is recorded as pending with no PeerLink.
     */
    public synchronized void joinNewParent(Peer parent) throws IOException
    {
    	if (parent == null) {
    		throw new ConnectException("Parent is null");
    	}
	   	// test connectivity before joining new parent
    	InetAddress address = parent.getAddressToUse();
    	if (address == null) {
    		ConnectionTest testConnection = new ConnectionTest(parent);
    		address = testConnection.testConnection();
    		parent.setAddressToUse(address);
    	}
    	// This still reads null only when the probe above found no address.
    	if (parent.getAddressToUse() == null) {
    		throw new ConnectException("Cannot reach " + parent);
    	}

    	Peer me = (AppConfig.getInstance()).getMe();

    	SendChannel parentChannel = new SendChannel(parent.getAddressToUse(), parent.getCommPort());
    	log.debug("Adding parent to sendChannel: " + parentChannel.toString());
    	pendingPeer(parent, null, parentChannel);

    	Message msg = new Message("NO_FORWARD", me.getId(), "NEW_PARENT", me.toString());
    	parentChannel.put(msg.toString());
    }

    /**
     * Accepting side of a NEW_PARENT request. Unlike ackLinkup, it sends the acknowledgement
     * before adding the child and does not update StatusManager.
     */
    public synchronized void ackJoinNewParent(RcvChannel rcvChannel, Peer child) throws IOException
    {
    	Peer me = (AppConfig.getInstance()).getMe();

    	// test connectivity before acknowledging new child
    	InetAddress address = child.getAddressToUse();
    	if (address == null) {
    		ConnectionTest testConnection = new ConnectionTest(child);
    		address = testConnection.testConnection();
    		child.setAddressToUse(address);
    	}
    	if (child.getAddressToUse() == null) {
    		throw new IOException();
    	}

    	SendChannel childChannel = new SendChannel(child.getAddressToUse(), child.getCommPort());
		childChannel.put((new Message("NO_FORWARD", me.getId(), "NEW_PARENT_ACK", me.toString())).toString());

    	log.debug("Adding child to sendChannel: " + childChannel.toString());
    	addChild(child, rcvChannel, childChannel);
    }

    /**
     * The forward type is written into the message itself. The root has no parent, so it pushes
     * messages down to its children. Every other peer pushes them up, toward the root.
     */
    void send(Message msg) {
    	if ((StatusManager.getInstance()).isRoot()) {
    		msg.setForwardType("FORWARD_DOWN");
    		forwardDown(msg);
    	}
    	else {
    		msg.setForwardType("FORWARD_UP");
    		forwardUp(msg);
    	}
    }

    /**
     * When toBeStamped is true, the message is first stamped through CommsHistory and then either
     * held by the Delayer or sent at once. Otherwise it is sent unchanged. The USER_DATA echo to
     * the loopback runs in both cases, even while the network send is being held.
     */
    public void sourceForward(Message msg, boolean toBeStamped)
    {
        log.debug ("I wanna send this msg:\n\t ** " + msg.toString() + "\n\t ** MsgId: " + msg.getMsgId() );
        logSent.debug ("I wanna send this msg:\n\t ** " + msg.toString() +"\n\t ** MsgId: " + msg.getMsgId() );

        if (toBeStamped) {

            log.debug("Msg Stamping in progress, MsgId: " + msg.getMsgId());
            logSent.debug("Msg Stamping in progress, MsgId: " + msg.getMsgId());

            (CommsHistory.getInstance()).stampOwnMessage(msg);

            log.debug("Msg Stamped, MsgId: " + msg.getMsgId());
            logSent.debug("Msg Stamped, MsgId: " + msg.getMsgId());


            if (Delayer.getInstance().isDelayed()) {
                log.debug("Msg delayed in progress, MsgId: " + msg.getMsgId());
                logSent.debug("Msg delayed in progress, MsgId: " + msg.getMsgId());
                Delayer.getInstance().storeDelayedMsg(msg);
                log.debug("Msg delayed, MsgId: " + msg.getMsgId());
                logSent.debug("Msg delayed, MsgId: " + msg.getMsgId());
            } else {
                this.send(msg);
            }

        } else {   
            this.send(msg);
        }
        //* taking care of msg sent to loopback interface
        if (msg.getMsgType().equals("USER_DATA")) {
            log.debug("Msg rcved is USER_DATA, on loopback now, MsgId: " + msg.getMsgId());
            logSent.debug("Msg rcved is USER_DATA, loopbacking in progress, MsgId: " + msg.getMsgId());
            this.loopback.put(msg.toString());
            log.debug("Msg had loopbacked, MsgId: " + msg.getMsgId());
            logSent.debug("Msg had loopbacked, MsgId: " + msg.getMsgId());
        }
    }

    /**
     * A PING goes to the parent only. On the root it is just logged, because the root has no
     * parent channel. Each ping also clears safeJoin.
     */
    public void ping()
    {
    	Peer me = (AppConfig.getInstance()).getMe();
    	forwardUp(new Message("FORWARD_UP", me.getId(), "PING", me.toString()));
    	//* reset the safe join flag
    	safeJoin.set(false);
    }

    /**
     * Raises the flag. If it is already true, the flag stays unchanged.
     */
    public void setSafeJoin()
    {
    	this.safeJoin.compareAndSet(false, true);
    }

   /**
    * Lowers the flag. If it is already false, the flag stays unchanged.
    */
   public void resetSafeJoin()
    {
    	this.safeJoin.compareAndSet(true, false);
    }

    public boolean getSafeJoin() {
    	return this.safeJoin.get();
    }
    // forwarding messages
    public void forwardUp(Message msg)
    {
        // A null parent channel means this peer has no parent, either because it is the root or
        // because it has not joined yet. In that case the message is dropped after a debug entry.
        SendChannel parentChannel = this.rsContainer.getParentChannel(); // are we root of tree?
        if (parentChannel != null)
        {
        	parentChannel.put(msg.toString());
    		log.debug("Forward Msg Up :\n\t ** " + msg.toString() + "\n --> " + parentChannel.toString());
    		logSent.debug("Forward Msg Up :\n\t ** " + msg.toString() + "\n --> " + parentChannel.toString());
        }
        else {
        	log.debug ("No parent to forward up:\n\t ** " +msg.toString());
        	logSent.debug ("No parent to forward up:\n\t ** " +msg.toString());
        }
    }

    /**
     * Writes the same serialized message to every child channel, then writes a single log entry
     * that lists every destination. With no children the message is only logged.
     */
    public void forwardDown(Message msg)
    {
        Collection<SendChannel> set = this.rsContainer.getChildrenChannel();
        if (set.size() > 0)
        {
        	StringBuffer buffer = new StringBuffer("Forward Msg Down :\n\t ** " + msg.toString());
        	Iterator<SendChannel> iter = set.iterator();
        	while (iter.hasNext()) {
        		SendChannel childChannel = iter.next();
        		childChannel.put(msg.toString());
				buffer.append("\n --> " + childChannel.toString());
        	}
        	log.debug(buffer.toString());
        	logSent.debug(buffer.toString());
        }
        else {
        	log.debug ("No children to forward down:\n\t ** " +msg.toString());
        	logSent.debug ("No children to forward down:\n\t ** " +msg.toString());
        }
    }

    /**
     * This method and the four delegates after it only pass through to the containers,
     * synchronized on the manager.
     */
    public synchronized void pendingPeer(Peer peer, PeerLink link, SendChannel channel) {
    	this.pendContainer.put(peer, link, channel);
    }

    public synchronized PendingLink removePendingPeer(String peerId) {
    	return this.pendContainer.remove(peerId);
    }

    /**
     * Returns the container's result for adding the parent.
     */
    public synchronized boolean addParent(Peer peer, RcvChannel rC, SendChannel sC) {
    	return this.rsContainer.addParent(peer, rC, sC);
    }

    public synchronized void addChild(Peer peer, RcvChannel rC, SendChannel sC) {
    	this.rsContainer.addChildren(peer, rC, sC);
    }

    /**
     * Removes the relationship that matches both the id and the receive channel. A null result
     * means the peer was not a neighbour over that channel.
     */
    public synchronized Relationship remove(String id, RcvChannel rC) {
		return this.rsContainer.remove(id, rC);
    }

    /**
     * Can be called repeatedly: only one listener is created, on the configured comm port, until
     * stopListening clears it.
     */
    public synchronized void listen() {
    	if (this.listener == null) {
    		this.listener = new RcvListener(AppConfig.getInstance().getCommPort());
    	}
    }

    public synchronized void stopListening() {
    	if (this.listener != null) {
    		this.listener.stopListening();
    		this.listener = null;
    	}
    }

    //* stop all structure channels
    public synchronized void stopAllComms() {
    	stopListening();
    	this.rsContainer.clear();
    }
    
    //* start election
    public synchronized boolean startElection(String electionType) {
    	if (elector != null && elector.isAlive() ) {
    		return false;
    	}
    	else {
    		elector = new RootElection();
    		elector.setElectionType(electionType);
    		elector.start();
    		startElectionTimeout();
    		return true;
    	}
    }
    
    //* start election timeout 
    public synchronized boolean startElectionTimeout() {
    	if (electionTimeout != null && electionTimeout.isAlive() ) {
    		return false;
    	}
    	else {
    		electionTimeout = new ElectionTimeout();
    		electionTimeout.start();
    		return true;
    	}
    }

    //* stop election
    public synchronized void stopElection() {
    	if (elector != null && elector.isAlive() ) {
    		elector.stopEvent();
    		log.debug ("Stop Election");
    	}
    }
    
    /**
     * Same check as stopElection, applied to the timeout thread.
     */
    public synchronized void stopElectionTimeout() {
    	if (electionTimeout != null && electionTimeout.isAlive() ) {
    		electionTimeout.stopEvent();
    		log.debug ("Stop Election Timeout");
    	}
    }
    
    //* vote
    public synchronized void vote(int candidateId) {
    	if (elector != null) {
        	elector.storeCandidateId(candidateId);
    	}
    }
    
    //* set message listener
    public synchronized void setMsgListener(MsgRcvListener msgListener) {
    	this.msgListener = msgListener;
    }
    
    //* send received message to upper layer
    public void rcvMsg(Message message) {
    	logRcved.debug("Processing Msg to send to API,\n\t ** " + message.toString());
    	log.debug("Processing Msg to send to API,\n\t ** " + message.toString());

    	if (msgListener != null) {
    		String source = message.getSourceId();
    		String contents = message.getMsg();

            log.debug("Processing workload, MsgId: " + message.getMsgId() );
            logRcved.debug("Processing workload, MsgId: " + message.getMsgId());
            (StatusManager.getInstance()).incrementWorkload(source);	
            log.debug("Workload Processed, MsgId: " + message.getMsgId() );
            logRcved.debug("Workload Processed, MsgId: " + message.getMsgId());


    		Msg msg = new Msg(source, contents);

            logRcved.debug("Acquiring lock to send to API, MsgId: " + message.getMsgId());
            log.debug("Acquiring lock to send to API, MsgId: " + message.getMsgId());

            synchronized (msgRcvedLock) {
    		    msgListener.msgReceived(msg);
            }

            log.debug("Msg sent to API, MsgId: " + message.getMsgId() );
            logRcved.debug("Msg sent to API, MsgId: " + message.getMsgId());
    	}

    }

    //* send msg lost to upper layer
    public synchronized void msgLost(Map<String, Set<Integer>> lostMsg) {
    	if (msgListener != null) {
    		msgListener.msgLost(lostMsg);
    	}
    }

    //* send restructure required when parent is lost
    public synchronized void restructureRequired(Message msg) {
    	if (StatusManager.getInstance().isRoot()) {
    		startRestructure();
    	}
    	else {
    		//* start electionTimeout, if during this time the root is not elected
    		//* this node rebroadcast reliably "RESTRUCTURE_REQUIRED",
    		//* next round of broadcast by root should be after the this root election
    		log.debug("who started my election timeout?");
    		startElectionTimeout();
    	}
    }
    
    //* start restructure
    public synchronized void startRestructure() {
    	if (this.elector == null) {
    		this.elector = new RootElection();
    	}
    	if (!this.elector.isAlive() ) {
    		this.elector.restructure();
    	}
    }

    
    //* restructure
    public synchronized void restructure(Message msg) {
    	//* stop leader election timeout
    	this.stopElectionTimeout();
    	
    	StatusManager statusManager = StatusManager.getInstance();
    	Peer me = (AppConfig.getInstance()).getMe();
    	// Example "R|A|B|C|D": R becomes root, then the pairs are A→B and C→D. After the root, the
    	// tokens must come in whole child/parent pairs.
    	StringTokenizer tokens = new StringTokenizer(msg.getMsg(), "|"); // msg format: root|child|parent|child|parent|...
        
    	//* children and parents
    	Peer child = null;
    	Peer parent = null;
    	String childId;
    	String parentId;

    	//* first token is the elected root
    	Peer root = Peer.createPeer(tokens.nextToken());
    	statusManager.setRoot(root);
    	    
    	//* other tokens are child,parent relationship
    	while (tokens.hasMoreTokens() ) {
    		child = Peer.createPeer(tokens.nextToken());
    		parent = Peer.createPeer(tokens.nextToken());

    		childId = child.getId();
    		parentId = parent.getId();

    		// The scan stops at the first pair naming this peer as child. A peer that is never
    		// named as a child, such as the root, keeps all its links.
    		if (me.getId().equals(childId) ) {
    			//* the current node corresponds to a child in the current restructure msg
    			if (!this.rsContainer.isParent(parentId)) {
										//* a new formed structure

                    log.debug("Diff parent as prev structure. Trying to join new parent");
                    logStructure.debug("Diff parent as prev structure. Trying to join new parent");
					// if my new parent is my current child; break the channel connection btwn the two of us
					if (this.rsContainer.isChild(parentId)) {
                        log.debug("Special case: the new parent is currently my child");
                        log.debug("Breaking the channel connection between this child");
                        logStructure.debug("Special case: the new parent is currently my child");
                        logStructure.debug("Breaking the channel connection between this child");
						Relationship rs = this.rsContainer.remove(parentId);
						rs.getChannels().initCloseConnection();
					}
					// if i have a parent, close its connection first
                    if (this.rsContainer.hasParent()) {
                        log.debug("Breaking the channel connection between my current parent");
                        logStructure.debug("Breaking the channel connection between my current parent");
	                    Relationship rs = this.rsContainer.removeParent();
	                    rs.getChannels().initCloseConnection();
                    } else {
                        log.debug("Parent not found. Channel was not broken for parent");
                        logStructure.debug("Parent not found. Channel was not broken for parent");
                     }
                    // A ConnectException, including the ones for a null or unreachable parent, drops
                    // the neighbour and re-elects below; any other IOException is only logged, with
                    // the old parent and child links already closed.
                    try {
                        // The join only sends NEW_PARENT and records it as pending. Confirmation
                        // comes later through the acknowledgement.
                        joinNewParent(parent);
                    }
                    catch (ConnectException ce) {
                        // remove neighbor
                        statusManager.removeAssociationOnPeer(parent.getId());
                        // A peer count of 1 after removing the unreachable parent leaves only this
                        // peer, which then becomes root without an election.
                        if (statusManager.getPeers().size() == 1) {
                            log.debug("I m the only guy left in the network");
                            logStructure.debug("I m the only guy left in the network");
                            statusManager.setMeAsRoot();
                            stopElectionTimeout();
                        } else {
                            // The message names the unreachable parent both as source id and as
                            // body, so other peers learn which peer must be routed around.
                            log.debug("Parent unable to join. Send restructure msg thro status channel");
                            (StatusManager.getInstance()).broadcast(
                                new Message("BROADCAST", parent.getId(), "RESTRUCTURE_REQUIRED", parent.getId()));
                            //* give a timeout for the msg to reach the sender
                            log.debug("who started my election timeout?");
                            startElectionTimeout();
                        }
                    }
                    catch (IOException ioe) {
                        log.error("IOException", ioe);
                    }
      		}
    		else {
    	        log.debug("Same parent as prev structure");
    	        logStructure.debug("Same parent as prev structure");
    		}
    		break;
    	}
    	}
        // free the delay after restructuring
        try {
            // Waits 5 s for the new links to settle before the Delayer is released. If the wait is
            // interrupted, the free is skipped.
            Thread.sleep(5000);
            log.debug("I m freeing the delay - Restructure");
            Delayer.getInstance().freeDelay();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
   }

    //* remove peer on broken connection
    public synchronized void removeAssociationOnPeer(String id, RcvChannel rC) {
        log.debug("removeAssociationOnPeer: " + id);
        logStructure.debug("removeAssociationOnPeer: " + id);
    	StatusManager statusManager = StatusManager.getInstance();

    	//* remove listener overlay channel from the current port
    	(this.listener).removeDeadListener();
    	(this.rsContainer).display();
    	    	
    	//* if not my relation neighbor no op
    	Relationship rs = remove(id, rC);
    	if (rs != null) {
    		rs.getChannels().closeChannels();
    		
        	//* if everyone else has left the network excluding me -> root election not req
        	if (statusManager.getPeers().size() == 1) {
                log.debug("I m the only guy left in the network");
                logStructure.debug("I m the only guy left in the network");
        		statusManager.setMeAsRoot();
        		
        		//* stop any election timeout if we found ourself as the only guy in the network
        		this.stopElectionTimeout();
                Delayer.getInstance().freeDelay();
        		return;
        	}
        	
      		//* connection is broken
      		//* trying to reconnect
      		
      		//* sending peer disconnection to others
            log.debug("Send restructure msg thro status channel");
      		// The body is the id of the lost peer, and the source is this peer.
      		statusManager.broadcast(
      				new Message("BROADCAST", AppConfig.getInstance().getId(), 
      						"RESTRUCTURE_REQUIRED", id));
      		
      		//* start electionTimeout, if during this time the root is not elected
      		//* this node rebroadcast reliably "RESTRUCTURE_REQUIRED",
      		//* next round of broadcast by root should be after the this root election
            log.debug("who started my election timeout?");
      		startElectionTimeout();
      		
      		//* if child relationship is broken, you may be able to form the structure of your children
    		//* even if you can't reach your root neighbor
       		if (!rs.isParent() ) {
       			if (statusManager.isRoot()) {
       				startRestructure();
       			}
    		}
    	}	
    }
    
    /**
     * Resets state
     */
    public synchronized void resetState() {
        (StateResetter.getInstance()).reset(0, true);
    }

}

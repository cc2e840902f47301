/*
 * Wires one node together: it loads the properties file named by the first argument, makes this
 * node the root of its own tree, starts listening and then tries to link up under the configured
 * peer before starting the status thread. Received messages and lost ids reach the console through
 * the listener set on CommsManager. Each line read from standard input is sent to the group until
 * input ends, when all comms stop and the process exits.
 */
package app;

import app.comms.CommsManager;
import app.config.AppConfig;
import app.multicast.Msg;
import app.multicast.MsgRcvListener;
import app.status.StatusManager;
import app.structure.Message;
import app.structure.Peer;
import app.structure.PeerLink;
import app.util.ConnectionTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

/**
 * Main starts a node with the properties file it is given: each line typed goes to every
 * node of the group, and each message received is printed as source: contents.
 */
public class Main {
	public static void main(String[] args) throws IOException {
		// The format keeps only the level and the message, so a record prints as INFO: followed by
		// its text.
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%n");
		AppConfig config = AppConfig.getInstance();
		config.load(args[0]);
		// A LINKUP_ACK handled later in RcvChannel clears the root again once this node hangs
		// under a parent.
		StatusManager.getInstance().setMeAsRoot();

		CommsManager manager = CommsManager.getInstance();
		manager.setMsgListener(new MsgRcvListener() {
			public void msgReceived(Msg msg) {
				System.out.println(msg.getSource() + ": " + msg.getContents());
			}

			public void msgLost(Map<String, Set<Integer>> lostMsg) {
				System.out.println("Lost (source=[ids]): " + lostMsg);
			}
		});
		// Listening starts before the link-up, because the parent's answer arrives on an accepted
		// connection.
		manager.listen();

		Peer parent = config.getPeerToJoin();
		if (parent != null) {
			// testConnection gives null when no connection opens within its timeout, and the node
			// then stays root.
			parent.setAddressToUse(new ConnectionTest(parent).testConnection());
			if (parent.getAddressToUse() == null) {
				System.out.println("Cannot reach " + parent + "; root of my own tree");
			} else {
				manager.linkup(parent, new PeerLink(config.getId(), parent.getId()));
			}
		}
		StatusManager.getInstance().startStatusThread();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			// Each line becomes a USER_DATA message from this node's id. readLine returns null at
			// end of input, which ends the loop.
			manager.sourceForward(new Message("NO_FORWARD", config.getId(), "USER_DATA", line), true);
		}
		manager.stopAllComms();
		System.exit(0);
	}
}

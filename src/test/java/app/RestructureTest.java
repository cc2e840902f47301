/*
 * Checks how the tree recovers after a node process is stopped. Each test starts nodes, waits for
 * expected output, stops one node, and then checks that lines typed on the surviving nodes reach
 * each other.
 */
package app;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class RestructureTest extends NodeRunner {
	@Test
	public void rootAdoptsTheChildOfALostNode() throws Exception {
		Node[] nodes = startTree();
		// Node 3 must already know node 1 before its parent, node 2 (the middle of the 1-2-3
		// chain), is stopped.
		nodes[1].await("Peer 3@127.0.0.1:7703 added by NEW_PEER_LINKUP");
		nodes[3].await("Peer 1@127.0.0.1:7701 added by STATUS");
		nodes[2].stop();
		nodes[3].await("NEW_PARENT_ACK from 1");
		// Each line crossing both ways shows node 1 adopted node 3.
		nodes[1].type("x");
		nodes[3].type("y");
		nodes[1].await("3: y");
		nodes[3].await("1: x");
	}

	@Test
	public void lowestIdIsElectedWhenTheRootIsLost() throws Exception {
		Node[] nodes = startTree();
		nodes[3].await("Peer 1@127.0.0.1:7701 added by STATUS");
		nodes[1].stop();
		nodes[2].await("Elected root");
		nodes[2].type("x");
		nodes[3].type("y");
		nodes[2].await("3: y");
		nodes[3].await("2: x");
	}

	@Test
	public void lastNodeLeftIsRootWithoutElection() throws Exception {
		Node one = new Node(1);
		one.await("Listening on port");
		Node two = new Node(2);
		two.await("LINKUP_ACK from 1");
		one.stop();
		two.await("Lost peer 1");
		//* a node joining now reaches the others only through a root
		Node three = new Node(3);
		three.await("LINKUP_ACK from 2");
		three.type("y");
		two.await("3: y");
		// Node 2 became root without printing the election line.
		assertFalse(two.output().contains("Elected root"));
	}
}

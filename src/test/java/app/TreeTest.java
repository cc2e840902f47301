/*
 * Checks the basic behaviour of nodes run as separate processes. Most tests build the chain from
 * startTree, where node 2 links up to node 1 and node 3 to node 2. They then type lines into nodes
 * and wait for the expected output, so results are judged only from what each node prints.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TreeTest extends NodeRunner {
	@Test
	public void nodeAloneListensAndEchoes() throws Exception {
		Node one = new Node(1);
		one.await("Listening on port 7701");
		one.type("hi");
		one.await("1: hi");
	}

	@Test
	public void parentsRegisterTheNodesLinkingUp() throws Exception {
		Node[] nodes = startTree();
		nodes[1].await("LINKUP from 2");
		nodes[2].await("LINKUP from 3");
	}

	@Test
	public void linesReachEveryNodeOnceInOrder() throws Exception {
		Node[] nodes = startTree();
		nodes[3].type("a");
		nodes[3].type("b");
		nodes[1].type("c");
		// Every node must print the last line from each source before its lines are counted, or a
		// late line would look missing.
		for (int n = 1; n <= 3; n++) {
			nodes[n].await("3: b");
			nodes[n].await("1: c");
		}
		for (int n = 1; n <= 3; n++) {
			List<String> lines = nodes[n].lines();
			for (String line : new String[] {"3: a", "3: b", "1: c"}) {
				// A count of exactly one catches both a lost line and a duplicated one.
				assertEquals(line + " at node " + n, 1, Collections.frequency(lines, line));
			}
			// Only the order of lines from one source is checked; lines from different sources may
			// interleave.
			assertTrue(lines.indexOf("3: a") < lines.indexOf("3: b"));
		}
	}

	@Test
	public void unreachablePeerLeavesNodeRootOfItsOwnTree() throws Exception {
		Node two = new Node(2);
		// Node 1 was never started, so node 2 becomes a root on its own.
		two.await("Cannot reach 1@127.0.0.1:7701; root of my own tree");
		Node three = new Node(3);
		three.await("LINKUP_ACK from 2");
		three.type("y");
		two.await("3: y");
	}

	@Test
	public void endOfInputStopsTheNode() throws Exception {
		Node one = new Node(1);
		one.await("Listening on port");
		// Closing the process's standard input is the end-of-input case; the node must then exit
		// with status 0 within ten seconds.
		one.process.getOutputStream().close();
		assertTrue(one.process.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, one.process.exitValue());
	}

	@Test
	public void everyNodeLearnsOfEveryPeer() throws Exception {
		Node[] nodes = startTree();
		nodes[1].await("Peer 3@127.0.0.1:7703 added by NEW_PEER_LINKUP");
		nodes[2].await("Peer 3@127.0.0.1:7703 added by ackLinkup");
		nodes[2].await("Peer 1@127.0.0.1:7701 added by LINKUP_ACK");
		nodes[3].await("Peer 1@127.0.0.1:7701 added by STATUS");
	}
}

/*
 * Runs the message history, holding and reset logic inside the test process, as node 1. The
 * @Before method loads node 1's config, makes this node root, installs a listener that gathers
 * reported lost ids into lost, and then resets the shared singleton state. Helpers build user
 * messages with chosen ids and pass them through CommsHistory. A throwaway ServerSocket plays a
 * child's end of a link.
 */
package app.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.config.AppConfig;
import app.multicast.Msg;
import app.multicast.MsgRcvListener;
import app.status.StatusManager;
import app.structure.Message;
import app.structure.Peer;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

//* the history, holding, reset and rejoin rules, in this process as node 1 without a network
public class CommsRulesTest {
	/**
	 * Maps a source id to the set of its message ids reported lost; JUnit 4 gives each test a new
	 * instance, so this map starts empty every time.
	 */
	private Map<String, Set<Integer>> lost = new HashMap<>();

	@Before
	public void startAsNodeOne() throws Exception {
		AppConfig.getInstance().load("node1.properties");
		StatusManager.getInstance().setMeAsRoot();
		CommsManager.getInstance().setMsgListener(new MsgRcvListener() {
			public void msgReceived(Msg msg) {
			}

			public void msgLost(Map<String, Set<Integer>> lostMsg) {
				lost.putAll(lostMsg);
			}
		});
		// The singletons outlive each test, so stamp counters and received ids are cleared here,
		// after the listener is set.
		CommsManager.getInstance().resetState();
	}

	/**
	 * Returns whether CommsHistory treats a FORWARD_DOWN user message from source with this id as
	 * new.
	 */
	private boolean rcv(String source, int id) {
		Message msg = new Message("FORWARD_DOWN", source, "USER_DATA", "m");
		msg.setMsgId(id);
		return CommsHistory.getInstance().isNew(msg);
	}

	private int stampOwn() {
		Message msg = new Message("NO_FORWARD", "1", "USER_DATA", "m");
		CommsHistory.getInstance().stampOwnMessage(msg);
		return msg.getMsgId();
	}

	@Test
	public void skippedIdsAreLostAndRepeatsDropped() {
		assertTrue(rcv("7", 5));
		assertTrue(lost.isEmpty());
		assertFalse(rcv("7", 5));
		// After id 5, id 8 is new but skips ids 6 and 7, which are reported lost.
		assertTrue(rcv("7", 8));
		assertEquals(Map.of("7", new TreeSet<>(Arrays.asList(6, 7))), lost);
	}

	@Test
	public void resetRestartsStampingAndForgetsReceivedIds() {
		assertEquals(1, stampOwn());
		assertEquals(2, stampOwn());
		assertTrue(rcv("7", 5));
		CommsManager.getInstance().resetState();
		assertEquals(1, stampOwn());
		assertTrue(rcv("7", 5));
		// This reset resumes stamping after 3 and keeps the ids already received, unlike
		// resetState.
		StateResetter.getInstance().reset(3, false);
		assertEquals(4, stampOwn());
		assertFalse(rcv("7", 5));
	}

	@Test
	public void heldMessagesGoOutInOrderWhenFreed() throws Exception {
		try (ServerSocket child = new ServerSocket(0)) {
			SendChannel channel = new SendChannel(InetAddress.getLoopbackAddress(), child.getLocalPort());
			// Accept can run on this thread because the SendChannel constructor has already
			// connected.
			Socket accepted = child.accept();
			DataInputStream in = new DataInputStream(accepted.getInputStream());
			CommsManager manager = CommsManager.getInstance();
			manager.addChild(new Peer("9", "127.0.0.1", child.getLocalPort()), null, channel);
			Delayer.getInstance().delay();
			manager.sourceForward(new Message("NO_FORWARD", "1", "USER_DATA", "a"), true);
			manager.sourceForward(new Message("NO_FORWARD", "1", "USER_DATA", "b"), true);
			// A read timeout proves nothing was sent while held; only then is the delay freed.
			accepted.setSoTimeout(500);
			try {
				fail("Sent while held: " + in.readUTF());
			} catch (SocketTimeoutException e) {
				Delayer.getInstance().freeDelay();
			}
			assertEquals("a", Message.parse(in.readUTF()).getMsg());
			assertEquals("b", Message.parse(in.readUTF()).getMsg());
			// Child 9 is removed so later tests don't find it in the shared manager.
			manager.remove("9", null);
			channel.close();
		}
	}

	@Test
	public void unreachableNewParentLeavesTheLastNodeAsRoot() throws Exception {
		int port;
		// The port is bound and then released so that a connection to it is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		String parent = "9@127.0.0.1:" + port;
		// The payload names 9 at that refused port around node 1's own address; because 9 cannot
		// be reached, node 1 must stay root.
		CommsManager.getInstance().restructure(new Message("BROADCAST", "9", "RESTRUCTURE", parent + "|1@127.0.0.1:7701|" + parent));
		assertTrue(StatusManager.getInstance().isRoot());
	}
}

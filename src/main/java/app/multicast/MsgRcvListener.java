package app.multicast;

import java.util.Map;
import java.util.Set;

/**
 * MsgRcvListener is told of each message received and of the ids lost, by source.
 */
public interface MsgRcvListener {
	void msgReceived(Msg msg);

	void msgLost(Map<String, Set<Integer>> lostMsg);
}

package app.comms;

import app.structure.Message;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * CommsHistory stamps own messages and keeps the last id received from each source.
 */
public class CommsHistory {
	private static CommsHistory history;

	//* the last id given to an own message
	int ownId;
	//* the last id received, by source
	Map<String, Integer> lastIds = new HashMap<>();

	public static synchronized CommsHistory getInstance() {
		if (history == null) {
			history = new CommsHistory();
		}
		return history;
	}

	public synchronized void stampOwnMessage(Message msg) {
		msg.setMsgId(++ownId);
	}

	//* false for a repeat; ids skipped since the last one of the source go to msgLost
	public boolean isNew(Message msg) {
		String source = msg.getSourceId();
		int id = msg.getMsgId();
		Set<Integer> lost = new TreeSet<>();
		synchronized (this) {
			Integer last = lastIds.get(source);
			if (last != null) {
				if (id <= last) {
					return false;
				}
				for (int skipped = last + 1; skipped < id; skipped++) {
					lost.add(skipped);
				}
			}
			lastIds.put(source, id);
		}
		//* outside this lock: CommsManager's lock is taken first
		if (!lost.isEmpty()) {
			CommsManager.getInstance().msgLost(Collections.singletonMap(source, lost));
		}
		return true;
	}
}

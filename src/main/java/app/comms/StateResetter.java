package app.comms;

/**
 * StateResetter resets the message history.
 */
public class StateResetter {
	private static StateResetter resetter;

	public static synchronized StateResetter getInstance() {
		if (resetter == null) {
			resetter = new StateResetter();
		}
		return resetter;
	}

	//* own stamping restarts after lastOwnId; forgetRcved forgets the ids received
	public void reset(int lastOwnId, boolean forgetRcved) {
		CommsHistory history = CommsHistory.getInstance();
		synchronized (history) {
			history.ownId = lastOwnId;
			if (forgetRcved) {
				history.lastIds.clear();
			}
		}
	}
}

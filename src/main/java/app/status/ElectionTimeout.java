package app.status;

import app.comms.CommsManager;

/**
 * ElectionTimeout starts an election when it runs out without being stopped.
 */
public class ElectionTimeout extends Thread {
	private static final long TIMEOUT = 8000;

	private volatile boolean stopped;

	public void stopEvent() {
		stopped = true;
		interrupt();
	}

	public void run() {
		try {
			Thread.sleep(TIMEOUT);
		} catch (InterruptedException e) {
			return;
		}
		if (!stopped) {
			CommsManager.getInstance().startElection("ELECTION_TIMEOUT");
		}
	}
}

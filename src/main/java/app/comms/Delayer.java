package app.comms;

import app.structure.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Delayer holds own stamped messages while the tree is rebuilt.
 */
public class Delayer {
	private static Delayer delayer;

	private boolean delayed;
	private List<Message> delayedMsgs = new ArrayList<>();

	public static synchronized Delayer getInstance() {
		if (delayer == null) {
			delayer = new Delayer();
		}
		return delayer;
	}

	//* starts holding
	public synchronized void delay() {
		this.delayed = true;
	}

	public synchronized boolean isDelayed() {
		return this.delayed;
	}

	public synchronized void storeDelayedMsg(Message msg) {
		delayedMsgs.add(msg);
	}

	//* sends what it holds, in order, and stops holding
	public synchronized void freeDelay() {
		this.delayed = false;
		for (Message msg : delayedMsgs) {
			CommsManager.getInstance().send(msg);
		}
		delayedMsgs.clear();
	}
}

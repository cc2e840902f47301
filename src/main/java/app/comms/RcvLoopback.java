package app.comms;

import app.structure.Message;

/**
 * RcvLoopback hands this node's own USER_DATA to the application at once.
 */
public class RcvLoopback {
	public void put(String msg) {
		CommsManager.getInstance().rcvMsg(Message.parse(msg));
	}
}

package app.comms;

import app.config.AppConfig;
import app.structure.Message;

/**
 * Channels are the send and receive channel of one relationship.
 */
public class Channels {
	private SendChannel sendChannel;
	private RcvChannel rcvChannel;

	public Channels(SendChannel sendChannel, RcvChannel rcvChannel) {
		this.sendChannel = sendChannel;
		this.rcvChannel = rcvChannel;
	}

	public SendChannel getSendChannel() {
		return this.sendChannel;
	}

	public RcvChannel getRcvChannel() {
		return this.rcvChannel;
	}

	//* tells the peer this link is closed on purpose, then closes both
	public void initCloseConnection() {
		String id = AppConfig.getInstance().getId();
		sendChannel.put(new Message("NO_FORWARD", id, "CLOSE", id).toString());
		closeChannels();
	}

	public void closeChannels() {
		sendChannel.close();
		rcvChannel.close();
	}
}

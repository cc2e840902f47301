/*
 * Holds the five fields of one structure message and turns them into and from a single
 * pipe-separated line. msgId is zero until setMsgId or parse sets it, since the constructor does
 * not take it.
 */
package app.structure;

/**
 * Message is one structure message; toString() is its wire form:
 * forwardType|sourceId|msgType|msgId|msg
 */
public class Message {
	private String forwardType;
	private String sourceId;
	private String msgType;
	private String msg;
	private int msgId;

	public Message(String forwardType, String sourceId, String msgType, String msg) {
		this.forwardType = forwardType;
		this.sourceId = sourceId;
		this.msgType = msgType;
		this.msg = msg;
	}

	//* reads the wire form back; msg comes last, so it may hold '|'
	public static Message parse(String wire) {
		// The limit of 5 keeps later pipes inside msg. For example, NO_FORWARD|1|USER_DATA|7|a|b
		// gives msgId 7 and msg a|b.
		String[] fields = wire.split("\\|", 5);
		Message message = new Message(fields[0], fields[1], fields[2], fields[4]);
		message.msgId = Integer.parseInt(fields[3]);
		return message;
	}

	public int getMsgId() {
		return this.msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public String getForwardType() {
		return this.forwardType;
	}

	public void setForwardType(String forwardType) {
		this.forwardType = forwardType;
	}

	public String getSourceId() {
		return this.sourceId;
	}

	public String getMsgType() {
		return this.msgType;
	}

	public String getMsg() {
		return this.msg;
	}

	public String toString() {
		return forwardType + "|" + sourceId + "|" + msgType + "|" + msgId + "|" + msg;
	}
}

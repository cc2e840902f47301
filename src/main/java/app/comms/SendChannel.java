/*
 * Opens one tcp connection in its constructor, waiting at most CONNECT_TIMEOUT ms, and writes each
 * message as one length-prefixed UTF string. put is synchronized, so messages from different
 * threads never interleave on the stream. A failed write is only logged, and the caller gets no
 * error.
 */
package app.comms;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SendChannel is one outgoing tcp connection; each message goes as one UTF string.
 */
public class SendChannel {
	private static final int CONNECT_TIMEOUT = 2000;

	private Log logSent = LogFactory.getLog("MoMoMsgSentLog");
	private Socket socket = new Socket();
	private DataOutputStream out;

	//* a refused connect throws ConnectException
	public SendChannel(InetAddress address, int port) throws IOException {
		socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
		out = new DataOutputStream(socket.getOutputStream());
	}

	public synchronized void put(String msg) {
		try {
			// writeUTF writes two length bytes first, so one message holds at most 65535 encoded
			// bytes.
			out.writeUTF(msg);
			out.flush();
		} catch (IOException e) {
			logSent.debug("Cannot send on " + this + ": " + e);
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			logSent.debug("Close " + this + ": " + e);
		}
	}

	public String toString() {
		return "SendChannel to " + socket.getRemoteSocketAddress();
	}
}

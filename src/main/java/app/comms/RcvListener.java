/*
 * The constructor opens a server socket on the given port and starts a thread that accepts
 * connections, each read by its own RcvChannel thread. Channels whose threads have ended are
 * dropped from the list at each new accept. Closing the server socket makes accept throw, which
 * ends the loop.
 */
package app.comms;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RcvListener accepts connections on the comm port and starts a RcvChannel for each.
 */
public class RcvListener implements Runnable {
	private Log log = LogFactory.getLog("MoMoAppLog");

	private ServerSocket server;
	private List<RcvChannel> channels = new CopyOnWriteArrayList<>();

	public RcvListener(int port) {
		try {
			server = new ServerSocket(port);
		} catch (IOException e) {
			// A failed bind surfaces as an unchecked exception, so the constructor never returns
			// without a socket.
			throw new UncheckedIOException("Cannot listen on port " + port, e);
		}
		log.info("Listening on port " + port);
		new Thread(this, "RcvListener").start();
	}

	public void run() {
		try {
			while (true) {
				RcvChannel channel = new RcvChannel(server.accept());
				// Finished channels are pruned before the new one is added, so the list grows only
				// with live ones.
				removeDeadListener();
				channels.add(channel);
				channel.start();
			}
		} catch (IOException e) {
			log.debug("Stopped listening: " + e);
		}
	}

	public void stopListening() {
		try {
			server.close();
		} catch (IOException e) {
			log.debug("Stop listening: " + e);
		}
	}

	//* drops finished channels
	public void removeDeadListener() {
		channels.removeIf(channel -> !channel.isAlive());
	}
}

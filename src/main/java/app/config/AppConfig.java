package app.config;

import app.structure.Peer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * AppConfig holds this node's settings, read from a properties file: id, host, commPort and,
 * for a node that joins a tree, join (the peer to join, as id@host:commPort).
 */
public class AppConfig {
	private static AppConfig config;

	private Properties properties = new Properties();
	private Peer me;

	public static synchronized AppConfig getInstance() {
		if (config == null) {
			config = new AppConfig();
		}
		return config;
	}

	public void load(String file) throws IOException {
		try (Reader in = new FileReader(file)) {
			properties.load(in);
		}
		me = new Peer(getId(), properties.getProperty("host"), getCommPort());
	}

	public Peer getMe() {
		return this.me;
	}

	public String getId() {
		return properties.getProperty("id");
	}

	public int getCommPort() {
		return Integer.parseInt(properties.getProperty("commPort"));
	}

	//* null when the node starts a tree of its own
	public Peer getPeerToJoin() {
		String join = properties.getProperty("join");
		return join == null ? null : Peer.createPeer(join);
	}
}

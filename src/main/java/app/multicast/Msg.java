package app.multicast;

/**
 * Msg is an application message as the application receives it.
 */
public class Msg {
	private String source;
	private String contents;

	public Msg(String source, String contents) {
		this.source = source;
		this.contents = contents;
	}

	public String getSource() {
		return this.source;
	}

	public String getContents() {
		return this.contents;
	}
}

package app.structure;

/**
 * PeerLink is the link a child made to its parent; toString() is childId,parentId,latency.
 */
public class PeerLink {
	private String childId;
	private String parentId;
	private volatile long latency;

	public PeerLink(String childId, String parentId) {
		this.childId = childId;
		this.parentId = parentId;
	}

	//* reads toString()'s form back
	public static PeerLink createPeerLink(String link) {
		String[] fields = link.split(",");
		PeerLink peerLink = new PeerLink(fields[0], fields[1]);
		peerLink.latency = Long.parseLong(fields[2]);
		return peerLink;
	}

	public String getChildId() {
		return this.childId;
	}

	public String getParentId() {
		return this.parentId;
	}

	//* connect time in ms, as the status manager measures it
	public void setLatency(long latency) {
		this.latency = latency;
	}

	public String toString() {
		return childId + "," + parentId + "," + latency;
	}
}

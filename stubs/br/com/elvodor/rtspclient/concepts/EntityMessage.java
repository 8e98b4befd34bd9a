/*
 * Stand-in for the outside RTSP client library br.com.elvodor.rtspclient, which no package registry serves.
 * Own code written from this project's calls (README, "Stand-ins and peers").
 */
package br.com.elvodor.rtspclient.concepts;

/** The body of an RTSP message (the SDP of a DESCRIBE answer). */
public class EntityMessage {

	private final byte[] content;

	public EntityMessage(byte[] content) {
		this.content = content;
	}

	public byte[] getContent() {
		return content;
	}
}

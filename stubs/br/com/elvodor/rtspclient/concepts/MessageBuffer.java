/*
 * Stand-in for the outside RTSP client library br.com.elvodor.rtspclient, which no package registry serves.
 * Own code written from this project's calls (README, "Stand-ins and peers").
 */
package br.com.elvodor.rtspclient.concepts;

/** Received bytes handed to a parser, which sets the message it read and how many bytes it used. */
public class MessageBuffer {

	private final byte[] data;
	private final int offset;
	private final int length;
	private int used;
	private Message message;

	public MessageBuffer(byte[] data, int offset, int length) {
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	public byte[] getData() {
		return data;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public void setused(int used) {
		this.used = used;
	}

	public int getUsed() {
		return used;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}
}

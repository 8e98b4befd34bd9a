/*
 * Holds one RTCP packet's header fields and raw body as filled in by RtcpInterleavedMessage.parse;
 * as a Message it carries no line or headers, and getHeader throws for every name.
 */
package com.zenlelin.media;

import br.com.elvodor.rtspclient.MissingHeaderException;
import br.com.elvodor.rtspclient.concepts.EntityMessage;
import br.com.elvodor.rtspclient.concepts.Header;
import br.com.elvodor.rtspclient.concepts.Message;
import br.com.elvodor.rtspclient.headers.CSeqHeader;

public class RtcpPacket implements Message {

	public int version = 2;
	public int padding;
	public int count;
	public int packetType;
	public byte[] payload = null;

	private EntityMessage entityMessage;

	// Message methods

	public Message setEntityMessage(EntityMessage message) {
		entityMessage = message;
		return this;
	}

	public EntityMessage getEntityMessage() {
		return entityMessage;
	}

	public String getLine() {
		return null;
	}

	public void addHeader(Header header) {
	}

	public Header[] getHeaders() {
		return null;
	}

	public CSeqHeader getCSeq() {
		return null;
	}

	public Header getHeader(String name) {
		throw new MissingHeaderException(name);
	}

	/**
	 * Returns only the body, without the 4-byte header, and null when the packet's length field
	 * was zero.
	 */
	public byte[] getBytes() {
		return payload;
	}

}

/*
 * Splits the body of an interleaved RTCP frame into consecutive RTCP packets, each a 4-byte header
 * followed by a body of 4-byte words. RtpPacket.parse creates it for odd channel bytes and calls
 * parse with the frame length and the even channel number. The Message methods only keep an entity
 * message and report no line, headers or bytes.
 */
package com.zenlelin.media;

import br.com.elvodor.rtspclient.InvalidMessageException;
import br.com.elvodor.rtspclient.MissingHeaderException;
import br.com.elvodor.rtspclient.concepts.EntityMessage;
import br.com.elvodor.rtspclient.concepts.Header;
import br.com.elvodor.rtspclient.concepts.Message;
import br.com.elvodor.rtspclient.headers.CSeqHeader;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class RtcpInterleavedMessage implements Message {

	/**
	 * Holds -1 until parse stores the even channel number.
	 */
	public int channel = -1;
	public RtcpPacket[] packets = null;

	private EntityMessage entityMessage;
	
	// Message methods

	public Message setEntityMessage(EntityMessage message) { entityMessage = message; return this; }
	public EntityMessage getEntityMessage() { return entityMessage; }

	public String getLine() { return null; }

	public void addHeader(Header header) { }
	public Header[] getHeaders() { return null; }
	public CSeqHeader getCSeq() { return null; }
	public Header getHeader(String name) { throw new MissingHeaderException(name); }

	public byte[] getBytes() { return null; }
	
	// Methods

	void parse(ByteBuffer src, int length, int channel) {
		this.channel = channel;

		ArrayList<RtcpPacket> packets = new ArrayList<RtcpPacket>();

		// Length counts the frame bytes still unread, and each pass reads one packet header and
		// its body.
		while (length > 0) {
			if (length < 4)
				throw new InvalidMessageException();

			RtcpPacket packet = new RtcpPacket();

			// byte 0

			byte b = src.get();

			packet.version = (b & 0xC0) >>> 6; // should always be 2
			packet.padding = (b & 0x20) >>> 5;
			packet.count = (b & 0x1F);

			// byte 1

			packet.packetType = ((int) src.get() & 0xFF);

			// byte 2, 3

			int packetLength = (((int) src.get() & 0xFF) << 8) | ((int) src.get() & 0xFF);

			length -= 4;

			if (packet.version != 2)
				throw new InvalidMessageException();

			if (packetLength > 0) {
				// The length field counts 32-bit words after the header, so a field of 6 gives a
				// 24-byte body and lowers length by 28 in total.
				int bodyLength = packetLength * 4;

				if (src.remaining() < bodyLength)
					throw new InvalidMessageException();

				packet.payload = new byte[bodyLength];
				src.get(packet.payload);
				length -= bodyLength;
			}

			packets.add(packet);
		}

		this.packets = (RtcpPacket[]) packets.toArray(new RtcpPacket[packets.size()]);
	}

}

/*
 * Decodes one RTSP interleaved binary frame (a '$' byte, a channel byte and a 16-bit length) from
 * the front of a MessageBuffer. Odd channels are handed to RtcpInterleavedMessage, and even ones
 * are decoded as RTP: fixed header, CSRC list, trailing padding and header extension removed,
 * payload copied. parse returns false when the buffer is empty or does not start with '$'. It
 * throws IncompleteMessageException until the whole frame is buffered and InvalidMessageException
 * for malformed headers.
 */
package com.zenlelin.media;

import br.com.elvodor.rtspclient.IncompleteMessageException;
import br.com.elvodor.rtspclient.InvalidMessageException;
import br.com.elvodor.rtspclient.MissingHeaderException;
import br.com.elvodor.rtspclient.concepts.EntityMessage;
import br.com.elvodor.rtspclient.concepts.Header;
import br.com.elvodor.rtspclient.concepts.Message;
import br.com.elvodor.rtspclient.concepts.MessageBuffer;
import br.com.elvodor.rtspclient.headers.CSeqHeader;

import java.nio.ByteBuffer;

public class RtpPacket implements Message {

	public int channel = -1;
	public int version = 2;
	public int padding;
	public int extension = 0;
	public int marker = 0;
	public int payloadType;
	public int sequence;
	public long timestamp;
	public long ssrc;
	public long[] csrcs = null;
	public byte[] payload = null;
	/**
	 * Whole frame size, including the 4-byte interleaved prefix.
	 */
	public int length = 0;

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

	public byte[] getBytes() {
		return payload;
	}

	// Methods

	public static boolean parse(MessageBuffer buffer) {
		// no header yet
		if (buffer.getLength() < 1)
			return false;

		ByteBuffer src = ByteBuffer.wrap(buffer.getData(), buffer.getOffset(), buffer.getLength());
		int head = src.get() & 0xFF;

		if (head == '$') {
			if (src.remaining() < 3)
				throw new IncompleteMessageException();

			int channel = src.get() & 0xFF;

			// The low bit of the channel byte selects RTCP and is then cleared, so channel byte 3
			// yields RTCP on channel 2.
			boolean rtcp = (channel & 1) != 0;

			channel = channel & 0xFE;

			int length = ((src.get() & 0xFF) << 8) | (src.get() & 0xFF);
			
			if (src.remaining() < length)
				throw new IncompleteMessageException(); // no packet payload yet

			// Passes the 4-byte prefix plus the body to setused once the whole frame is known to
			// be present.
			buffer.setused(length + 4);

			if (rtcp) {
				RtcpInterleavedMessage interleaved = new RtcpInterleavedMessage();

				interleaved.parse(src, length, channel);
				buffer.setMessage(interleaved);

				return true;
			} // RTCP

			if (length < 12)
				throw new InvalidMessageException();

			RtpPacket packet = new RtpPacket();

			packet.length = (length + 4);
			packet.channel = channel;

			int b = src.get();

			packet.version = (b & 0xC0) >>> 6; // should always be 2
			packet.padding = (b & 0x20) >>> 5;
			packet.extension = (b & 0x10) >>> 4;

			packet.csrcs = new long[(int) (b & 0x0F)];
			b = src.get();
			packet.marker = (b & 0x80) >> 7;
			packet.payloadType = b & 0x7F;

			packet.sequence = ((src.get() & 0xFF) << 8) | (src.get() & 0xFF);
			
			// The frame must hold the 12-byte fixed header, the CSRC words and at least one more
			// byte.
			if (packet.version != 2 || length <= (12 + (packet.csrcs.length * 4)))
				throw new InvalidMessageException();

			// Casting the top byte to long keeps the 32-bit value unsigned, in the range 0 to
			// 4294967295.
			packet.timestamp = (((long) (src.get() & 0xFF) << 24) | ((src.get() & 0xFF) << 16) | ((src.get() & 0xFF) << 8) | ((src.get() & 0xFF) << 0));
			packet.ssrc = (((long) (src.get() & 0xFF) << 24) | ((src.get() & 0xFF) << 16) | ((src.get() & 0xFF) << 8) | ((src.get() & 0xFF) << 0));

			length -= 12;

			for (int i = 0; i < packet.csrcs.length; i++) {
				packet.csrcs[i] = (((long) (src.get() & 0xFF) << 24) | ((src.get() & 0xFF) << 16) | ((src.get() & 0xFF) << 8) | ((src.get() & 0xFF) << 0));
				length -= 4;
			}

			// The last byte of the remaining packet gives the padding count, and the position is
			// then moved back; with 100 bytes left and a final byte of 4, the payload keeps 96.
			if (packet.padding != 0) {
				src.position(src.position() + length - 1);
				packet.padding = (int) (src.get() & 0xFF);
				src.position(src.position() - length);

				if (length <= packet.padding)
					throw new InvalidMessageException();

				length -= packet.padding;
			}

			if (packet.extension != 0) {
				if (length < 4)
					throw new InvalidMessageException();

				// extension profile, skipped
				src.get();
				src.get();
				// The extension length counts 32-bit words, so a value of 2 skips 8 bytes after
				// this 4-byte header.
				int extLength = ((src.get() & 0xFF) << 8) | (src.get() & 0xFF);

				length -= 4;

				extLength *= 4;

				if (length < extLength)
					throw new InvalidMessageException();

				src.position(src.position() + extLength);

				length -= extLength;
			}

			packet.payload = new byte[length];

			src.get(packet.payload);

			buffer.setMessage(packet);

			return true;
		}

		return false;
	}

}

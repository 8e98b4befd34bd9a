/*
 * Parses one interleaved RTP frame from a MessageBuffer into a Message whose public fields hold
 * the RTP header and payload. tryParse checks the 0x24 marker, reads the channel and 16-bit
 * length, decodes the 12-byte RTP header, CSRC list and padding, then stores the result with
 * setMessage. The header-style Message methods return nothing, so callers read the fields instead.
 */
package com.zenlelin.rtsp;

import br.com.elvodor.rtspclient.IncompleteMessageException;
import br.com.elvodor.rtspclient.InvalidMessageException;
import br.com.elvodor.rtspclient.MissingHeaderException;
import br.com.elvodor.rtspclient.concepts.EntityMessage;
import br.com.elvodor.rtspclient.concepts.Header;
import br.com.elvodor.rtspclient.concepts.Message;
import br.com.elvodor.rtspclient.concepts.MessageBuffer;
import br.com.elvodor.rtspclient.headers.CSeqHeader;

import java.nio.ByteBuffer;

public class InterleavedMessage implements Message {
	public int channel=-1;
	
	public int version=2;
	public int padding;
	public int extension=0;
	public long[] csrc=null;
	public int marker=0;
	public int payloadType;
	public int sequenceNumber;
	public long timestamp;
	public long ssrc;
	
	public byte[] payload=null;
	
	private EntityMessage entityMessage;
	
	public String getLine() {
		return null;
	}

	public void addHeader(Header header) {
	}

	public EntityMessage getEntityMessage() {
		return entityMessage;
	}

	public Message setEntityMessage(EntityMessage entityMessage) {
		this.entityMessage = entityMessage;
		return this;
	}

	public Header getHeader(String name) throws MissingHeaderException {
		throw new MissingHeaderException(name);
	}

	public CSeqHeader getCSeq() {
		return null;
	}

	public Header[] getHeaders() {
		return null;
	}

	public byte[] getBytes() {
		return payload;
	}
	
	/**
	 * Returns false on an empty buffer or a missing marker, and throws IncompleteMessageException
	 * while the 3 framing bytes or the len-byte body are not all present.
	 */
	static public boolean tryParse(MessageBuffer message) throws InvalidMessageException {
		if(message.getLength()<1)
			return false;
		
		ByteBuffer buf=ByteBuffer.wrap(message.getData(), message.getOffset(), message.getLength());

		if((buf.get()&0xff)!=0x24) {
			// no magic byte
			return false;
		}
		
		InterleavedMessage msg=null;
		
		if(buf.remaining()<3)
			throw new IncompleteMessageException();
		int channel=(buf.get()&0xff);
		
		int len=((buf.get()&0xff)<<8)|(buf.get()&0xff);

		if(buf.remaining()<len)
			throw new IncompleteMessageException();

		// Framing and body are marked used before the RTP checks, so a frame rejected below is
		// still consumed; for example, len 0x0100 gives 260 bytes.
		message.setused(4+len);

		if(len<12)
			throw new InvalidMessageException();
		msg=new InterleavedMessage();
		msg.channel=channel;
		
		int b1=buf.get();
		msg.version=(b1&0xc0)>>>6;
		msg.padding=(b1&0x20)>>>5;
		msg.extension=(b1&0x10)>>>4;
		msg.csrc=new long[b1&0xf];

		b1=buf.get();
		msg.marker=(b1&0x80)>>7;
		msg.payloadType=b1&0x7f;
		msg.sequenceNumber=((buf.get()&0xff)<<8)|(buf.get()&0xff);

		// Needs at least one byte beyond the 12-byte header plus 4 per CSRC; after this, len
		// counts only what remains past them.
		if(msg.version==2&&len>12+msg.csrc.length*4) {
			msg.timestamp=((long)(buf.get()&0xff)<<24)|((buf.get()&0xff)<<16)|((buf.get()&0xff)<<8)|
									(buf.get()&0xff);
			msg.ssrc=((long)(buf.get()&0xff)<<24)|((buf.get()&0xff)<<16)|((buf.get()&0xff)<<8)|
									(buf.get()&0xff);

			len-=12;
			
			for(int i=0;i<msg.csrc.length;i++) {
				msg.csrc[i]=((long)(buf.get()&0xff)<<24)|((buf.get()&0xff)<<16)|((buf.get()&0xff)<<8)|
									(buf.get()&0xff);
				len-=4;
			}

			if(msg.padding!=0) {
				// The padding count sits in the body's last byte, so this seeks there, reads it,
				// then steps back len bytes to the payload start; 20 bytes left with a count of 4
				// leave a 16-byte payload.
				buf.position(buf.position()+len-1);
				msg.padding=buf.get()&0xff;
				buf.position(buf.position()-len);
				if(len<=msg.padding)
					throw new InvalidMessageException();
				len-=msg.padding;
			}
			
			msg.payload=new byte[len];
			buf.get(msg.payload);
		} else
			throw new InvalidMessageException();

		message.setMessage(msg);
		return true;
	}
	
}

/*
 * Builds a 3073-byte reply: a version byte, 1536 filler bytes, then the first 1536 received bytes,
 * with the bytes at offsets 4 to 7 of that echoed block replaced by copies of bytes 1 to 4.
 */
package com.zenlelin.rtmp;

import java.nio.ByteBuffer;

public class ServerHandshaker implements Handshaker {

	byte version = 0x03;

	public void setVersion(byte ver) {
		version = ver;
	}

	public ByteBuffer doHandshake(ByteBuffer data) {
		byte[] bytes = new byte[3073];
		bytes[0] = version;
		for(int i = 1; i < bytes.length; i++) {
			bytes[i] = 0x01;
		}
		ByteBuffer buf = ByteBuffer.wrap(bytes, 1537, 1536);
		buf.put(data.array(), 0, 1536);
		
		bytes[1541] = bytes[1];
		bytes[1542] = bytes[2];
		bytes[1543] = bytes[3];
		bytes[1544] = bytes[4];
		
		return ByteBuffer.wrap(bytes);
	}
}

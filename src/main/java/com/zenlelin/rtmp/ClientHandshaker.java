/*
 * Builds client handshake messages: a null input yields a version byte plus 1536 filler bytes, and
 * any other input yields the 1536 bytes after the peer's first byte.
 */
package com.zenlelin.rtmp;

import java.nio.ByteBuffer;

public class ClientHandshaker implements Handshaker {

	byte version = 0x03;

	public void setVersion(byte ver) {
		version = ver;
	}

	public ByteBuffer doHandshake(ByteBuffer data) {
		if (data == null) {
			byte[] bytes = new byte[1537];
			bytes[0] = version;
			for(int i = 1; i < bytes.length; i++) {
				bytes[i] = 0x01;
			}
			return ByteBuffer.wrap(bytes);
		} else {
			byte[] bytes = new byte[1536];
			ByteBuffer buf = ByteBuffer.wrap(bytes, 0, 1536);
			buf.put(data.array(), 1, 1536);
			return ByteBuffer.wrap(bytes);
		}

	}
}

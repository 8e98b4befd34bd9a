/*
 * Stand-in for red5's client-side handshake, which no served red5 version offers in the form the
 * project calls (see README, "Stand-ins"). Creating it fails, so the caller takes its own
 * ClientHandshaker, as it does when red5 is absent.
 */
package org.red5.server.net.rtmp;

import java.nio.ByteBuffer;

import com.zenlelin.rtmp.Handshaker;

public class OutboundHandshake implements Handshaker {

	public OutboundHandshake() {
		throw new UnsupportedOperationException("red5 handshake not available");
	}

	public void setHandshakeType(byte handshakeType) {
	}

	public ByteBuffer doHandshake(ByteBuffer data) {
		return null;
	}
}

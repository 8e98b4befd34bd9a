/*
 * Stand-in for red5's server-side handshake, which no served red5 version offers in the form the
 * project calls (see README, "Stand-ins"). Creating it fails, so the caller takes its own
 * ServerHandshaker, as it does when red5 is absent.
 */
package org.red5.server.net.rtmp;

import java.nio.ByteBuffer;

import com.zenlelin.rtmp.Handshaker;

public class InboundHandshake implements Handshaker {

	public InboundHandshake() {
		throw new UnsupportedOperationException("red5 handshake not available");
	}

	public void setHandshakeType(byte handshakeType) {
	}

	public ByteBuffer doHandshake(ByteBuffer data) {
		return null;
	}
}

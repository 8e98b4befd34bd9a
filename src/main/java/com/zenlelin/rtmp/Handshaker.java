package com.zenlelin.rtmp;

import java.nio.ByteBuffer;

/**
 * Interface use to do client or server handshake
 */
public interface Handshaker {
	/**
	 * Do Handshake at client or server side
	 * 
	 * @param data 
	 *        remote byte array
	 *        
	 * @return the response array of the handshake.
	 *        For client, the first call shall have null pass in.
	 *        After doHandshake returns, data can be sent to the
	 *        server.
	 */
	abstract ByteBuffer doHandshake(ByteBuffer data);
}

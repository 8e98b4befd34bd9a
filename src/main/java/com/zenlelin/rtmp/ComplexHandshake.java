/*
 * Returns a 3073-byte reply: the version byte, then 1536 bytes of 0x01, then the first 1536 bytes
 * of download with that block's bytes 4 to 7 overwritten with 0x01. download must be array-backed
 * and hold at least 1536 bytes.
 */
package com.zenlelin.rtmp;

import java.nio.ByteBuffer;

public class ComplexHandshake implements Handshaker {
	byte version = (byte) 0x03;
	
	public void setVersion(byte version) {
		this.version = version;
	}

	public ByteBuffer doHandshake(ByteBuffer download) {
		byte array[] = new byte[3073];
	    array[0] = version; //version
	    for(int i = 1 ; i < array.length ; i++) {
	        array[i] = (byte)1;
	    }
	    ByteBuffer t2 = ByteBuffer.wrap(array,1536+1,1536);
	    t2.put(download.array(), 0, 1536);
	    array[1536+1+4] = array[1];
	    array[1536+1+4+1] = array[2];
	    array[1536+1+4+2] = array[3];
	    array[1536+1+4+3] = array[4];
		return ByteBuffer.wrap(array);
	}

}

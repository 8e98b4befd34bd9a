/*
 * With a null download, returns 1537 bytes: the version byte plus 1536 bytes of 0x01. Otherwise
 * returns download's bytes 1 through 1536, dropping its leading byte, so download must be
 * array-backed and hold at least 1537 bytes.
 */
package com.zenlelin.rtmp;

import java.nio.ByteBuffer;

public class SimpleHandshake implements Handshaker {
	byte version = (byte) 0x03;
	
	public void setVersion(byte version) {
		this.version = version;
	}

	@Override
	public ByteBuffer doHandshake(ByteBuffer download) {
	    //initial
		if(download == null) {
			byte array[] = new byte[1537];
		    array[0] = version; //version
		    for(int i = 1 ; i < array.length ; i++) {
		        array[i] = (byte)1;
		    }
			return ByteBuffer.wrap(array); //upload
		}
		else {
		    byte array[] = new byte[1536];
		    ByteBuffer.wrap(array,0,1536).put(download.array(), 1, 1536);
			return ByteBuffer.wrap(array);
		}
	}

}

package com.zenlelin.svc2;

import com.zenlelin.rtmp.RtmpClient;
import java.nio.ByteBuffer;

/**
 * open always returns RtmpClient.ERROR_BAD_CHANNEL; the other methods return fixed values (1024, zero or
 * null) whatever the input.
 */
public class FrameEncoder {

	// open output frame encoder
	public long open(int[] data, String options) {
		return RtmpClient.ERROR_BAD_CHANNEL;
	}
	
	// default buffer size
	public int getBufferSize() { return 1024; }
	
	// push data to encoder
	public long pushData(byte[] data, long timestamp) {
		return 0;
	}
	
	// get encoder output
	public ByteBuffer getOutput() {
		return null;
	}
	
	// get latest frame timestamp
	public long getTimestamp() { return 0; }
	
	// get codec ID
	public int getCodecId() { return 0; }
}

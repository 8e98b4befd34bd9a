package com.zenlelin.rtmp.encoder;

import com.zenlelin.rtmp.RtmpClient;

import java.nio.ByteBuffer;

/**
 * Base encoder. Its init always reports ERROR_BAD_CHANNEL, so subclasses must override it.
 */
public class Encoder
{	
	public long init(int[] params, String options)
	{
		return RtmpClient.ERROR_BAD_CHANNEL;
	}

	public int getFrameSize() {
		return 1024;
	}

	public long encode(byte[] data, long timestamp)
	{
		return 0;
	}

	public ByteBuffer getOutput()
	{
		return null;
	}

	public long getTimestamp() {
		return 0;
	}

	/** The FLV audio codec id. */
	public int getCodecId() {
		return 0;
	}

	/** 004's name for init, as 004 AudioSource calls it. */
	public long open(int[] params, String options) {
		return init(params, options);
	}
}

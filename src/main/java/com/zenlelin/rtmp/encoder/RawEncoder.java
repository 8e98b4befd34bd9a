/*
 * Packs each byte block into one reusable frame. The frame has a 32-byte header of width, height,
 * depth and zero as ints, then timestamp and zero as longs, followed by at most getFrameSize
 * (1024) data bytes.
 */
package com.zenlelin.rtmp.encoder;

import com.zenlelin.rtmp.RtmpClient;

import java.nio.ByteBuffer;

public class RawEncoder extends Encoder {
	
	// properties
	protected int width     = 0;
	protected int height    = 0;
	protected int depth     = 0;
	protected ByteBuffer buffer = null;
	protected long timestamp = 0 ;
	
	@Override
	public int getFrameSize() {
		return 1024;
	}

	@Override
	public int getCodecId() {
		return 0;
	}

	@Override
	public long init(int[] params, String options)
	{
		width  = params[0];
		height = params[1];
		depth  = params[2];
		// Reports the raw frame size as the product, e.g. 320, 240 and 2 give 153600.
		params[ 3 ] = params[ 0 ] * params[ 1 ] * params[ 2 ];

		buffer = ByteBuffer.allocate(this.getFrameSize() + 4 * 8);
		// A limit of 0 keeps getOutput empty until the first encode; null data empties it again.
		buffer.limit(0);
		
		return RtmpClient.STATUS_OK;
	}
	
	@Override
	public long encode(byte[] data, long timestamp)
	{
		if (data == null)
		{
			buffer.position(0);
			buffer.limit(0);
		}
		else
		{
			buffer.clear();
			buffer.putInt(width);
			buffer.putInt(height);
			buffer.putInt(depth);
			buffer.putInt(0);
			buffer.putLong(timestamp);
			buffer.putLong(0);
			for(int i=0; i<data.length && buffer.remaining()>0; i++)
				buffer.put(data[i]);
			buffer.flip();
		}
		this.timestamp = timestamp ;
		return RtmpClient.STATUS_OK;
	}

	@Override
	public ByteBuffer getOutput()
	{
		return buffer;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}
}

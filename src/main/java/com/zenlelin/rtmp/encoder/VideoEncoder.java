/*
 * Copies a frame of int pixels into one reusable buffer behind a 32-byte header: width, height,
 * the flags argument and depth as ints, then timestamp and zero as longs. configure must run first
 * because it allocates the buffer. getStatus reports 1 while the buffer still holds unread bytes.
 */
package com.zenlelin.rtmp.encoder;

import java.awt.Dimension;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.RtmpClient;

import java.nio.ByteBuffer;

public class VideoEncoder extends EncoderOptions {
	
	// properties
	protected int width     = 0;
	protected int height    = 0;
	protected int depth     = 0;
	protected ByteBuffer buffer = null;
	protected long timestamp = 0 ;
	
	@Override
	public long prepareFrame(long timestamp) {
		return RtmpClient.STATUS_OK ;
	}
	
	@Override
	public long getTimestamp() {
		return timestamp;
	}
	
	@Override
	public int getCodecId() {
		return 0;
	}
	
	@Override
	public int getFlags() {
		return 0;
	}
	
	@Override
	public void  setDimension( Dimension dimension ) {
	}
	
	@Override
	public void setMetadata( CVHAMFData metadata ) {
	}

	@Override
	public long configure( int width, int height, int depth, String options )
	{
		this.width  = width;
		this.height = height;
		this.depth  = depth;

		// Holds width*height four-byte pixels plus the header, e.g. 640x480 gives 1228832 bytes.
		buffer = ByteBuffer.allocate(width * 4 * height + 4 * 8);
		buffer.limit(0);
		
		return 0;
	}
	
	@Override
	public long encodeFrame( int[] pixels, int flags, long timestamp, int keyframe )
	{
		if (pixels == null)
		{
			buffer.position(0);
			buffer.limit(0);
		}
		else
		{
			/*
				[i]  structure.
				width = xxx
				height = xxx
				flags = xxx (pixel format)
				depth = xxx
				timestamp..
				option..
				[i]  process,
				clear
				put w,h,flags,depth,
			*/
			buffer.clear();
			buffer.putInt(width);
			buffer.putInt(height);
			buffer.putInt( flags );
			buffer.putInt(depth);
			buffer.putLong(timestamp);
			buffer.putLong(0);
			// Stops once fewer than four bytes remain, so pixels beyond the configured size are
			// dropped.
			for(int i=0; i<pixels.length && buffer.remaining()>3; i++) {
				buffer.putInt( pixels[ i ] );
			}
			buffer.flip();
		}
		this.timestamp = timestamp ;
		return RtmpClient.STATUS_OK;
	}

	@Override
	public long getStatus()
	{
		// Returns 0 before configure, after a null frame, and once a reader has consumed every
		// byte.
		if ( buffer == null ) return 0 ;
		if ( buffer.remaining() == 0 ) return 0 ;
		
		return 1 ;
	}

	@Override
	public ByteBuffer getBuffer()
	{
		return buffer;
	}
}

/*
 * Packs each frame uncompressed into one buffer: a 32-byte header (width, height, the caller's
 * offset, the format code, the timestamp and a zero long) followed by each pixel as a 4-byte int.
 * encodeFrame refills the buffer that initialize sized, and getAvailable reports data only while
 * unread bytes remain.
 */
package com.zenlelin.codec;

import com.zenlelin.amf.AmfValue;
import com.zenlelin.rtmp.RtmpClient;

import java.awt.Dimension;
import java.nio.ByteBuffer;

public class RawVideoEncoder extends VideoEncoder
{
	protected int width = 0;
	protected int height = 0;
	protected int format = 0;
	protected ByteBuffer buffer = null;
	protected long timestamp = 0;
	
	@Override
	public long initialize(int frameWidth, int frameHeight, int encoderFormat, String encoderParams)
	{
		width = frameWidth;
		height = frameHeight;
		format = encoderFormat;
		// Four bytes per pixel plus the 32-byte header; limit 0 means nothing is readable before
		// the first frame.
		buffer = ByteBuffer.allocate(frameWidth * 4 * frameHeight + 32);
		buffer.limit(0);
		
		return 0;
	}
	
	@Override
	public long checkRateLimit(long timeStamp)
	{
		return RtmpClient.STATUS_OK;
	}
	
	@Override
	public long encodeFrame(int[] pixels, int offset, long timeStamp, int flags)
	{
		if(pixels == null)
		{
			// A null frame empties the buffer, so getAvailable reports 0.
			buffer.position(0);
			buffer.limit(0);
		}
		else
		{
			buffer.clear();
			buffer.putInt(width);
			buffer.putInt(height);
			buffer.putInt(offset);
			buffer.putInt(format);
			buffer.putLong(timeStamp);
			buffer.putLong(0);
			// Copying stops once fewer than four bytes remain, so a pixel array longer than the
			// frame is cut off.
			for(int i = 0; i < pixels.length && buffer.remaining() > 3; i++)
				buffer.putInt(pixels[i]);
			buffer.flip();
		}
		timestamp = timeStamp;
		
		return RtmpClient.STATUS_OK;
	}
	
	@Override
	public long getAvailable()
	{
		if(buffer == null)
			return 0;
		if(buffer.remaining() == 0)
			return 0;
		
		return 1;
	}

	@Override
	public ByteBuffer getBuffer()
	{
		return buffer;
	}
	
	@Override
	public long getTimestamp()
	{
		return timestamp;
	}
	
	@Override
	public int getCodecId()
	{
		return 0;
	}

	@Override
	public void addMetadata(AmfValue metaInfo)
	{
	}
	
	@Override
	public int getFlags()
	{
		return 0;
	}
	
	@Override
	public void adjustSize(Dimension size)
	{
	}
}

/*
 * Encodes frames as Flash Screen Video: each frame is cut into fixed-size blocks, and only blocks
 * that differ from the stored previous frame are deflated and written after a 4-byte size header.
 * initialize parses the parameters and sizes both buffers. checkRateLimit and encodeFrame share a
 * bit budget measured against bitrate times the time since startTime, and answer STATUS_PENDING
 * while the budget is ahead. An inter frame that grows too large stops early and records where the
 * next frame resumes; getBuffer, getAvailable and getTimestamp then describe the frame just built.
 */
package com.zenlelin.codec;

import com.zenlelin.amf.AmfValue;
import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.rtmp.encoder.CodecFlag;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.zip.Deflater;

/**
 * Flash "Screen Video" (version 1) encoder.
 * The frame is split into blocks; only changed blocks are compressed and sent.
 */
public class Svc1Encoder extends VideoEncoder
{
	protected int compressionLevel = 9;
	protected int width = 0;
	protected int height = 0;
	protected int bitrate = 0;
	protected int keyInterval = 0;
	protected int blockWidthCode = 0;
	protected int blockHeightCode = 0;

	/** Bit buffer length (milliseconds of bitrate) limiting the budget overflow */
	protected int bufferSize = 200;
	
	/** Update period (milliseconds).
	 * Its share of the bitrate bounds the bytes sent in one partial update.
	 */
	protected int minUpdate = 1000;
	
	protected int bitDepth = 4;

	/** Encode buffer holding data sent by getBuffer() */
	protected ByteBuffer outputBuffer;
	
	/** Input buffer for block compression */
	protected ByteBuffer inputBuffer;

	protected int blockPixelWidth = 0;
	protected int blockPixelHeight = 0;
	protected int blocksPerRow = 0;
	protected int blockRows = 0;

	protected boolean keyFrame = false;

	/** Timestamp of last encoded frame. */
	protected long lastTimestamp = 0;
	
	/** Set once the first frame was encoded. */
	protected boolean started = false;
	
	/** Timestamp of meaning "t=0" (used by bitrate calculations) */
	protected long startTime = 0;
	
	/** Bits sent, relative to startTime */
	protected long bitBudget = 0;
	
	/** For multiple-frame updates, where to continue */
	protected int resumeBlock = 0;
	
	/** Previous frame, pixel data, null for first time */
	protected int[] previousFrame = null;

	/** Timestamp of last keyframe */
	protected long lastKeyframeTime = 0;
	
	@Override
	public long initialize(int frameWidth, int frameHeight, int encoderStep, String encoderParams)
	{
		width = frameWidth;
		height = frameHeight;
		
		// defaults
		bitrate = 400000;
		keyInterval = 10000;
		blockWidthCode = 3;     // (x+1)*16 = 64
		blockHeightCode = 3;
		compressionLevel = 9;
		bufferSize = 1000;
		bitDepth = 2;
		minUpdate = 1000;
		
		String[] params = null;
		if(encoderParams != null)
		{
			String[] preParams = encoderParams.split("&");
			ArrayList paramsList = new ArrayList();
			expandPresets(paramsList, preParams, "pre/%s.svc1");
			System.out.println(String.format("svc1 init. params: %s", paramsList.toString()));

			params = (String[])paramsList.toArray(new String[0]);
		}

		if(params != null)
		{
			for(int i = 0; i < params.length-1; i += 2)
			{
				String key = params[i];
				String val = params[i+1];
				
				if(key.compareTo("bitrate") == 0)
					bitrate = Integer.parseInt(val) * 1000;
				else if(key.compareTo("keyint") == 0)
					keyInterval = Integer.parseInt(val);
				else if(key.compareTo("bl") == 0)
				{
					String[] p = val.split(",");
					if(p.length == 2)
					{
						blockWidthCode = Integer.parseInt(p[0]);
						blockHeightCode = Integer.parseInt(p[1]);
					}
				}
				else if(key.compareTo("zrate") == 0)
					compressionLevel = Integer.parseInt(val);
				else if(key.compareTo("bbuf") == 0)
					bufferSize = Integer.parseInt(val);
				else if(key.compareTo("bits") == 0)
					bitDepth = Integer.parseInt(val);
				else if(key.compareTo("upd") == 0)
					minUpdate = Integer.parseInt(val);
			}
		}
		
		// Codes are clamped to 0..15, block sides of 16 to 256 pixels, because each code fills a
		// 4-bit field of the frame header.
		if(blockWidthCode < 0)
			blockWidthCode = 0;
		if(blockHeightCode < 0)
			blockHeightCode = 0;
		if(blockWidthCode > 15)
			blockWidthCode = 15;
		if(blockHeightCode > 15)
			blockHeightCode = 15;
		
		if(bitDepth < 2)
			bitDepth = 2;
		if(bitDepth > 8)
			bitDepth = 8;
		
		System.out.println(String.format(
				"svc1 init. block size: %d x %d pixels, zrate: %d, bitrate delay: %d, bits: %d, min update: %d",
				(blockWidthCode + 1) * 16, (blockHeightCode + 1) * 16, compressionLevel, bufferSize, bitDepth,
				minUpdate));
		
		keyFrame = false;
		started = false;
		startTime = 0;
		bitBudget = 0;
		started = false;

		// pre-calc
		blockPixelWidth = (blockWidthCode + 1) * 16;
		blockPixelHeight = (blockHeightCode + 1) * 16;
		blocksPerRow = (width + blockPixelWidth - 1) / blockPixelWidth;
		blockRows = (height + blockPixelHeight - 1) / blockPixelHeight;
		
		// Three bytes per pixel; each output slot adds deflate slack of size/1000 + 12 bytes and a
		// 2-byte length, after the 4-byte frame header.
		int blockBufferSize = blockPixelWidth * 3 * blockPixelHeight;
		inputBuffer = ByteBuffer.allocate(blockBufferSize + 1);
		outputBuffer = ByteBuffer.allocate(
				(blockBufferSize + blockBufferSize / 1000 + 12 + 2) * blocksPerRow * blockRows + 4);
		// Position at the limit leaves nothing readable, so getAvailable reports 0 before the
		// first frame.
		outputBuffer.position(outputBuffer.limit());
		previousFrame = null;
		resumeBlock = 0;
		
		return 0;
	}

	@Override
	public long checkRateLimit(long timeStamp)
	{
		if(!started)
			return RtmpClient.STATUS_OK;
		
		// With bitrate 400000 and 500 ms since startTime, 200000 bits are allowed; a larger
		// bitBudget means the encoder is ahead and must wait.
		if((timeStamp - startTime) / 1000.0 * bitrate < bitBudget)
			return RtmpClient.STATUS_PENDING;
		
		return RtmpClient.STATUS_OK;
	}
	
	@Override
	public long encodeFrame(int[] pixels, int offset, long timeStamp, int flags)
	{
		if(outputBuffer == null)
			return RtmpClient.ERROR_INVALID_PACKET;
		
		if(offset != 0)
			return RtmpClient.ERROR_BAD_STATE;
		
		// The first frame fixes the time origin and is sent in full because previousFrame is
		// cleared.
		if(!started)
		{
			startTime = timeStamp;
			lastKeyframeTime = timeStamp;
			bitBudget = 0;
			if(bufferSize < -1)
				bitBudget = (long)(((double)bitrate) * bufferSize / 1000);
			started = true;
			previousFrame = null;
			resumeBlock = 0;
		}
		else
		{
			if((flags & CodecFlag.ForceKeyframe.getValue()) != 0)
			{
				previousFrame = null;
				resumeBlock = 0;
				lastKeyframeTime = timeStamp;
			}
			
			double currentBits = (timeStamp - startTime) / 1000.0 * bitrate;
			if(currentBits < bitBudget)
			{
				outputBuffer.limit(0);
				keyFrame = false;
				return RtmpClient.STATUS_PENDING;
			}
	
			// limit overflow
			if(bufferSize >= 0)
			{
				// Allowance beyond bufferSize milliseconds of bitrate is forfeited, so idle time
				// cannot fund a later burst: at 400000 bit/s and 1000 ms, at most 400000 unused
				// bits carry over.
				double budgetOverflow = currentBits - bitBudget;
				if(budgetOverflow > ((double)bitrate * bufferSize / 1000))
					bitBudget += budgetOverflow - ((double)bitrate * bufferSize / 1000);
			}

			// move start time forward in one-second steps
			while(timeStamp - startTime > 1000)
			{
				startTime += 1000;
				bitBudget -= bitrate;
			}
			
			if(keyInterval > 0)
			{
				// Looping catches up when several intervals have passed; clearing previousFrame
				// makes every block count as changed.
				while(lastKeyframeTime + keyInterval <= timeStamp)		// time for keyframe?
				{
					previousFrame = null;
					resumeBlock = 0;
					lastKeyframeTime += keyInterval;
				}
			}
		}

		// For depth b the top b bits of each channel survive. At 2 bits the mask is 0xC0C0C0;
		// shifting by 6 leaves 0..3 per channel, and times 85 gives 0, 85, 170 or 255 without
		// carry between channels. The 3-bit case maps 0..7 onto 0..252. The caller's array is
		// changed in place.
		int mask = ((255 << (8-bitDepth)) & 255);
		mask = mask | (mask << 8) | (mask << 16);
		if(bitDepth == 2)					// 2 bits
		{
			for(int i = 0; i < pixels.length; i++)
				pixels[i] = ((pixels[i] & mask) >> 6) * 85;					// scale to full range

		} else if(bitDepth == 3)
		{
			for(int i = 0; i < pixels.length; i++)
				pixels[i] = ((pixels[i] & mask) >> 5) * 36;					// scale to full range
		}
		else								// fast and dumb
		{
			for(int i = 0; i < pixels.length; i++)
				pixels[i] = pixels[i] & mask;
		}
		
		outputBuffer.limit(outputBuffer.capacity());
		outputBuffer.position(0);

		// Block code in the high nibble, width bits 8..11 in the low nibble, so width is limited
		// to 12 bits.
		outputBuffer.put((byte)
				(((blockWidthCode) << 4) +
				((width >> 8) & 0xf) << 0));
		outputBuffer.put((byte)(width & 0xFF));			// width
		outputBuffer.put((byte)
				(((blockHeightCode) << 4) +
				((height >> 8) & 0xf) << 0));
		outputBuffer.put((byte)(height & 0xFF));					// height
		inputBuffer.order(ByteOrder.LITTLE_ENDIAN);

		// for bit budget during block updates
		int byteCnt = 0;
		boolean interrupted = false;
		int firstBlock = resumeBlock;
		resumeBlock = 0;

		// Prealloc: mark all block buffers as invalid
		int blockSize = blockPixelWidth * 3 * blockPixelHeight;
		blockSize = blockSize + (blockSize / 1000 + 12);
		for(int i = 0; i < blocksPerRow * blockRows; i++)
		{
			outputBuffer.position(4 + i * (blockSize + 2));
			outputBuffer.putShort((short)0);
		}

		byteCnt = 4 + blocksPerRow * blockRows * 2;
		
		int minUpdateBytes = 0;
		if(minUpdate > 0)
			minUpdateBytes = (int)((long)bitrate * minUpdate / 8000);
		for(int i = 0; i < blocksPerRow * blockRows; i++)
		{
			// Scanning starts where the last partial update stopped and wraps, so every block gets
			// its turn.
			int blockNo = (i + firstBlock) % (blocksPerRow * blockRows);
			int blockX = blockNo % blocksPerRow;
			// blockY 0 is the bottom band: pixelOffset points at its lowest image row and rows are
			// walked upward by subtracting width. The last column and band take the leftover width
			// and height.
			int blockY = blockRows - (blockNo / blocksPerRow) - 1;
			
			int pixelWidth = blockX + 1 < blocksPerRow ? blockPixelWidth : width - blockX * blockPixelWidth;
			int pixelHeight = blockY + 1 < blockRows ? blockPixelHeight : height - blockY * blockPixelHeight;
			int pixelOffset = (height - 1 - blockY * blockPixelHeight) * width
				+ blockX * blockPixelWidth;
			
			// block not changed?
			boolean changed = false;
			// One differing pixel marks the block changed; with no reference frame all blocks are
			// changed.
			if(previousFrame != null)
			{
				for(int y = 0; y < pixelHeight && changed == false; y++)
				{
					int p = pixelOffset - y * width;
					for(int x = 0; x < pixelWidth; x++)
					{
						if(pixels[p] != previousFrame[p])
						{
							changed = true;
							break;
						}
						p++;
					}
				}
			}
			else
				changed = true;
			
			// block buffer invalid by default, only compress if new data
			if(changed)
			{
				inputBuffer.clear();
				for(int y = 0; y < pixelHeight; y++)
				{
					int p = pixelOffset - y * width;
					for(int x = 0; x < pixelWidth; x++)
					{
						// Little-endian order writes 0x00RRGGBB as blue, green, red, zero;
						// stepping back one byte lets the next pixel overwrite the zero, giving 3
						// bytes per pixel.
						inputBuffer.putInt(pixels[p]);
						inputBuffer.position(inputBuffer.position() - 1);
						p++;
					}
				}
				inputBuffer.flip();

				// compress block
				int dstSlot = blockY * blocksPerRow + blockX;
				Deflater compressor = new Deflater(compressionLevel);
				compressor.setInput(inputBuffer.array(), 0, inputBuffer.limit());
				compressor.finish();
				// save compressed data, and block size
				outputBuffer.position(4 + (dstSlot) * (blockSize + 2));
				// Compressed data goes straight into the slot after its 2-byte length, capped at
				// blockSize bytes.
				int compressedSize = compressor.deflate(outputBuffer.array(), outputBuffer.position() + 2,
						blockSize);
				compressor.end();

				outputBuffer.put((byte)((compressedSize & 0xFF00) >> 8));
				outputBuffer.put((byte)(compressedSize & 0xFF));

				byteCnt += compressedSize;
				
				// if one update exceeds min. threshold, defer other updates to later frames.
				if(minUpdateBytes > 0 && previousFrame != null)
				{
					if(byteCnt > minUpdateBytes)
					{
						resumeBlock = blockNo;
						interrupted = true;
						break;
					}
				}
			}
		}

		// update reference image
		outputBuffer.position(4);
		for(int i = 0; i < blocksPerRow * blockRows; i++)
		{
			int blockOffset = 4 + i * (blockSize + 2);
			int size = ((outputBuffer.array()[blockOffset + 0] & 0xFF) << 8) | (outputBuffer.array()[blockOffset + 1] & 0xFF);
			
			if(interrupted && size > 0)
			{
				int blockNo = i;
				int blockX = blockNo % blocksPerRow;
				int blockY = blockNo / blocksPerRow;
				
				int pixelWidth = blockX + 1 < blocksPerRow ? blockPixelWidth : width - blockX * blockPixelWidth;
				int pixelHeight = blockY + 1 < blockRows ? blockPixelHeight : height - blockY * blockPixelHeight;
				int pixelOffset = (height - 1 - blockY * blockPixelHeight) * width
					+ blockX * blockPixelWidth;

				for(int y = 0; y < pixelHeight; y++)
				{
					int p = pixelOffset - y * width;
					for(int x = 0; x < pixelWidth; x++)
					{
						previousFrame[p] = pixels[p];
						p++;
					}
				}
			}
			
			// add block to output buffer
			// no memcopy if already on right place
			if(blockOffset != outputBuffer.position())
				outputBuffer.put(outputBuffer.array(), blockOffset, size + 2);
			else
				outputBuffer.position(outputBuffer.position() + size + 2);
		}

		// update bit budget; a keyframe on a negative budget without key interval is not charged
		keyFrame = previousFrame == null;
		if(bitBudget >= 0 || !keyFrame || keyInterval != 0)
			bitBudget += outputBuffer.position() * 8;
		
		outputBuffer.limit(outputBuffer.position());
		outputBuffer.position(0);
		lastTimestamp = timeStamp;
		
		// The reference keeps the array itself, not a copy, so later writes by the caller change
		// it.
		if(!interrupted)
			previousFrame = pixels;
		
		return RtmpClient.STATUS_OK;
	}

	@Override
	public long getAvailable()
	{
		if(outputBuffer == null)
			return 0;
		if(outputBuffer.remaining() == 0)
			return 0;

		// 1 marks a keyframe and 2 any other frame; the limit(0) of a pending frame yields 0.
		return keyFrame ? 1 : 2;
	}

	@Override
	public ByteBuffer getBuffer()
	{
		return outputBuffer;
	}
	
	@Override
	public long getTimestamp()
	{
		return lastTimestamp;
	}

	@Override
	public int getCodecId()
	{
		return 3;
	}

	@Override
	public void addMetadata(AmfValue metaInfo)
	{
		metaInfo.children.add(new AmfValue(bitrate / 1000.0, "videodatarate"));
	}
}

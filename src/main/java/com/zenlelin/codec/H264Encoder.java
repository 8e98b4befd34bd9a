package com.zenlelin.codec;

import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.nativelibs.LoadRequest;
import com.zenlelin.nativelibs.NativeLibLoader;
import com.zenlelin.nativelibs.LibLoadStatus;
import com.zenlelin.nativelibs.libx264;

import java.awt.Dimension;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.TreeMap;

/** H264 video codec (via x264 native library).
 * Encoder parameters encoded on first-frame building header.
 */
public class H264Encoder extends VideoEncoder
{
	protected long nativeHandle = 0;
	protected int encodedSize = 0;
	protected long decodeTimestamp = 0;
	protected boolean needsConversion = false;

	/** Holds buffers with most-recently encoded data (includes MP4-style length prefix) */
	protected ByteBuffer frameBuffer = null;
	
	/** Reorder buffer mapping the encoder's presentation timestamps to decode timestamps.
	 * The smallest pending timestamp is used as decode timestamp of the current frame.
	 */
	protected long[] reorderTimestamps = null;
	
	/** SEI unit found in the sequence header, prepended to the next converted frame */
	protected ByteBuffer seiData = null;
	
	/** Frame counter (absolute, for intra-refresh to sync timestamps). */
	protected long frameCounter = 0;
	
	/** Keep timestamp in intra-refresh? */
	protected boolean intraRefresh = false;
	
	/** Frame counter step per encoded frame */
	protected int timeStep = 0;
	
	/** Pending timestamps - use as long as timestamp fields aren't filled (yet) */
	protected TreeMap pendingTimestamps = null;
	
	/**
	 * Get native library name used by this codec.
	 */
	public static String getLibraryName()
	{
		// Returns null when the architecture name ends in neither 86 nor 64, or the OS is not
		// Windows, Mac or Linux. Any name ending in 64 uses the amd64 file.
		String platform = System.getProperty("os.name").toLowerCase();
		String osArch = System.getProperty("os.arch").toLowerCase();
		
		String arch = null;
		if(osArch.endsWith("86"))
			arch = "x86";
		else if(osArch.endsWith("64"))
			arch = "amd64";

		String libName = null;
		if(arch != null)
		{
			if(platform.startsWith("windows"))
				libName = String.format("libx264_%s.dll", arch);
			else if(platform.startsWith("mac"))
				libName = String.format("libx264_%s.jnilib", arch);
			else if(platform.startsWith("linux"))
				libName = String.format("libx264_%s.so", arch);
		}
		
		return libName;
	}
	
	/**
	 * Library load status.
	 */
	public static LibLoadStatus libStatus = LibLoadStatus.Undefined;

	/**
	 * Runs once at class initialisation. A failure only prints a message, and libStatus tells
	 * callers.
	 */
	static
	{
		String libName = getLibraryName();
		libStatus = NativeLibLoader.loadLibrary(new LoadRequest(libName, "libx264"));
		
		if(libStatus == LibLoadStatus.Error)
			System.out.println("H264 encoding not available, please contact author to compile version for your platform");
	}

	@Override
	protected void finalize()
	{
		// Zeroing the handle prevents a second close.
		if(nativeHandle != 0)
		{
			libx264.nativeClose(nativeHandle);
			nativeHandle = 0;
		}
	}

	/**
	 * Unrecognised text yields false and, if a flag array is given, sets its first element to 1.
	 */
	static boolean parseBoolean(String input, int[] convertFlag)
	{
		if(input.equals("1") || input.equals("true") || input.equals("yes"))
			return true;
		if(input.equals("0") || input.equals("false") || input.equals("no"))
			return false;
		if(convertFlag != null && convertFlag.length > 0)
			convertFlag[0] = 1;
		return false;
	}
	
	@Override
	public long initialize(int frameWidth, int frameHeight, int encoderStep, String encoderParams)
	{
		// Re-initialising releases the previous native encoder first.
		if(nativeHandle != 0)
		{
			libx264.nativeClose(nativeHandle);
			nativeHandle = 0;
		}

		// error: zero step does not make sense
		if(encoderStep == 0)
			return RtmpClient.ERROR_BAD_STATE;

		timeStep = encoderStep;
		frameCounter = 0;
		intraRefresh = false;
		pendingTimestamps = new TreeMap();

		String[] params = null;
		if(encoderParams != null)
		{
			String[] preParams = encoderParams.split("&");
			ArrayList paramsList = new ArrayList();
			expandPresets(paramsList, preParams, "pre/%s.h264");
			System.out.println(String.format("avc init. params: %s", paramsList.toString()));

			params = (String[])paramsList.toArray(new String[0]);
		}
		
		for(int i = 0; params != null && i < params.length-1; i += 2)
		{
			if(params[i].compareTo("intra-refresh") == 0)
			{
				String value = params[i+1];
				if(value == null)
					value = "true";
				
				intraRefresh = parseBoolean(value, null);
			}
		}
		
		nativeHandle = libx264.nativeInit(frameWidth, frameHeight, encoderStep, params,
				frameWidth * frameHeight + encoderStep);
		if(nativeHandle == 0)
			return RtmpClient.ERROR_BAD_CHANNEL;

		// initial data holds the sps/pps sequence header
		reorderTimestamps = null;
		byte[] data = libx264.nativeGetData(nativeHandle);
		
		// does data need conversion to length-prefixed units?
		needsConversion = false;
		// A first byte of 1 means the data is already an avcC record. Anything else is start-code
		// delimited and gets converted to length prefixes.
		if(data.length > 0 && data[0] != 1)
			needsConversion = true;

		// allocate buffer to be able to add header directly
		frameBuffer = ByteBuffer.allocate(
			data.length + 4 
			+ 11);		// avcC header: 6 + sps length (2) + pps count (1) + pps length (2)
		
		// initialize length to zero; later, fill actual values in
		frameBuffer.put((byte)0);
		frameBuffer.put((byte)0);
		frameBuffer.put((byte)0);
		frameBuffer.put((byte)0);
			
		// build header
		writeSequenceHeader(frameBuffer, data);
		// The four leading zero bytes sit where encodeFrame writes packet type 1 and the
		// composition time.
		frameBuffer.limit(frameBuffer.position());
		frameBuffer.position(0);
			
		// Nonzero so getAvailable reports the header before any frame is encoded.
		encodedSize = 1;			// dummy value
		return 0;
	}
	
	@Override
	public long checkRateLimit(long timestamp)
	{
		return RtmpClient.STATUS_OK;
	}
	
	@Override
	public long encodeFrame(int[] pixels, int offset, long timestamp, int flags)
	{
		// add timestamp to remapping list (for intra-refresh)
		if(intraRefresh)
		{
			// Keyed by frame counter; when the native timestamp matches a stored counter, the
			// caller's timestamp is restored below.
			pendingTimestamps.put(frameCounter, timestamp);
			frameCounter += timeStep;
		}
		
		encodedSize = libx264.nativeEncode(nativeHandle, pixels, offset, timestamp, flags);
		if(encodedSize > 0)
		{
			byte[] data = libx264.nativeGetData(nativeHandle);
			if(needsConversion)
			{
				int extraSpace = 0;
				if(seiData != null)
					extraSpace = seiData.remaining();
				
				// Each start code of at least 3 bytes becomes a 4-byte length, so growth stays
				// under 4/3. The extra room covers 4 header bytes and the pending SEI.
				frameBuffer = ByteBuffer.allocate(data.length * 4 / 3 + 1 + 4 + extraSpace);
			}
			else
				frameBuffer = ByteBuffer.allocate(data.length + 4);

			frameBuffer.put((byte)1);						// avc nalu
			frameBuffer.put((byte)0);						// composition time, UI24
			frameBuffer.put((byte)0);
			frameBuffer.put((byte)0);

			if(needsConversion)
			{
				// add sei data from the sequence header
				if(seiData != null)
				{
					// The SEI from the sequence header is sent once, ahead of the first converted
					// frame.
					frameBuffer.put(seiData);
					seiData = null;
				}
				
				writeNalUnits(frameBuffer, data);			// convert stream to length-prefixed units
			}
			else
				frameBuffer.put(data);

			frameBuffer.limit(frameBuffer.position());
			frameBuffer.position(0);
			long presentationTimestamp;
			long decodeTimestamp = 0;	// timestamp used by flash decoder (output)
			
			presentationTimestamp = libx264.nativeGetTimestamp(nativeHandle);
			if(intraRefresh)
			{
				// get original timestamp from remapping list
				Long intraTimestamp = (Long)pendingTimestamps.remove(presentationTimestamp);
				// Timestamps with no stored counter pass through unchanged.
				if(intraTimestamp != null)
					presentationTimestamp = intraTimestamp;
			}
			
			// map pts/dts fields
			if(reorderTimestamps == null)
			{
				// Slots start at pts, pts+1, and so on, so the first decode timestamp equals the
				// first pts and the array is ascending.
				int reorderBufSize = libx264.nativeGetReorderFrames(nativeHandle);

				// needs size reorderBufSize + 1 (so that below code does not fail)
				reorderTimestamps = new long[reorderBufSize + 1];
				for(int i = 0; i < reorderTimestamps.length; i++)
					reorderTimestamps[i] = presentationTimestamp + i;
			}
			else
				reorderTimestamps[0] = presentationTimestamp;
			
			// sort-remember DTS, return PTS
			for(int i = 0; i < reorderTimestamps.length-1; i++)
			{
				// Slot 0 held the last decode timestamp and now holds the new pts; one bubbling
				// pass re-sorts because the rest is ascending. [0, 1] with pts 80 becomes [1, 80],
				// giving dts 1 and delta 79.
				if(reorderTimestamps[i] > reorderTimestamps[i+1])
				{
					long tmp = reorderTimestamps[i];
					reorderTimestamps[i] = reorderTimestamps[i+1];
					reorderTimestamps[i+1] = tmp;
				}
				else
					break;
			}

			// set output timestamp:
			decodeTimestamp = reorderTimestamps[0];
			long delta = presentationTimestamp - decodeTimestamp;
			if(delta < 0)
				System.out.println("H264 encoder warning: negative pts - dts !!!");

			// save timestamp, and correct timestamp in frame
			this.decodeTimestamp = decodeTimestamp;
			// The 24-bit big-endian composition offset overwrites the zeros written above.
			frameBuffer.put(1, (byte)((delta >> 16) & 0xFF));
			frameBuffer.put(2, (byte)((delta >> 8) & 0xFF));
			frameBuffer.put(3, (byte)(delta & 0xFF));
		}
		else
			frameBuffer = null;
		
		return 0;
	}

	@Override
	public long getAvailable()
	{
		if(frameBuffer == null)
			return 0;
		if(frameBuffer.remaining() == 0)
			return 0;

		return encodedSize;
	}

	@Override
	public ByteBuffer getBuffer()
	{
		return frameBuffer;
	}

	@Override
	public long getTimestamp()
	{
		return decodeTimestamp;
	}

	@Override
	public int getCodecId()
	{
		return 7;
	}
	
	@Override
	public int getFlags()
	{
		return 1;
	}

	@Override
	public void adjustSize(Dimension size)
	{
		// Rounds up to even with a floor of 114, so 301 becomes 302 and 50 becomes 114.
		size.width = Math.max(114, (size.width + 1) & ~1);
		size.height = Math.max(114, (size.height + 1) & ~1);
	}
	
	int findStartCode(byte[] data, int offset)
	{
		// Returns the offset of a 00 00 01 pattern, or data.length if there is none. The last
		// three bytes are never tested.
		while(offset < data.length - 3)
		{
			if(data[offset+0] == 0 && data[offset+1] == 0 && data[offset+2] == 1)
				return offset;
			
			offset++;
		}
		return data.length;
	}
	
	void writeNalUnits(ByteBuffer output, byte[] input)
	{
		int offset = findStartCode(input, 0);
		while(offset < input.length)
		{
			// Skips the leading zeros of a start code, then its 01 byte.
			while(input[offset] == 0)
				offset++;
			offset++;
			int endOffset = findStartCode(input, offset);
			
			int size = endOffset - offset;
			// Each unit gets a 4-byte big-endian length, so a 20-byte unit is prefixed 00 00 00
			// 14.
			output.put((byte)((size >> 24) & 0xFF));
			output.put((byte)((size >> 16) & 0xFF));
			output.put((byte)((size >> 8) & 0xFF));
			output.put((byte)(size & 0xFF));
			
			output.put(input, offset, endOffset - offset);
			offset = endOffset;
		}
	}

	protected int writeSequenceHeader(ByteBuffer output, byte[] paramPacket)
	{
		// first frame holding parameters
		if(paramPacket.length > 6)
		{
			// A start code at the very beginning triggers conversion; anything else is copied as
			// it is. Packets of 6 bytes or fewer write nothing.
			long fourBytes = ((paramPacket[0] << 24) | (paramPacket[1] << 16) | (paramPacket[2] << 8) | paramPacket[3]);
			long threeBytes = ((paramPacket[0] << 16) | (paramPacket[1] << 8) | paramPacket[2]);
			
			if(fourBytes == 1 || threeBytes == 1)
			{
				// convert stream
				ByteBuffer buffer = ByteBuffer.allocate(paramPacket.length * 4 / 3 + 1);
				int spsLen = 0;
				int ppsLen = 0;
				int spsPos = 0;
				int ppsPos = 0;
				writeNalUnits(buffer, paramPacket);
				buffer.limit(buffer.position());
				buffer.position(0);

				while(buffer.position() < buffer.limit())
				{
					// get length prefix
					int length =	((buffer.get(buffer.position() + 0) & 0xFF) << 24) |
									((buffer.get(buffer.position() + 1) & 0xFF) << 16) |
									((buffer.get(buffer.position() + 2) & 0xFF) << 8) |
									(buffer.get(buffer.position() + 3) & 0xFF);
					
					// The low five bits of the first byte after the length are the NAL unit type.
					byte nalType = (byte)(buffer.get(buffer.position() + 4) & 0x1F);
					
					// NAL/SPS/PPS?
					if(nalType == 6)				// SEI - keep for later
					{
						// seiData keeps its 4-byte length prefix.
						seiData = ByteBuffer.allocate(length + 4);
						seiData.put(buffer.array(), buffer.position(), length + 4);
						seiData.flip();
					} else if(nalType == 7)			// SPS - remember position
					{
						// Only the last SPS and PPS found are kept.
						spsPos = buffer.position() + 4;
						spsLen = length;
					}
					else if(nalType == 8)			// PPS - remember position
					{
						ppsPos = buffer.position() + 4;
						ppsLen = length;
					}
					
					// next unit
					buffer.position(Math.min(buffer.position() + length + 4, buffer.limit()));
				}
				
				if(spsPos == 0)
					System.out.println("no sps");
				
				if(ppsPos == 0)
					System.out.println("no pps");
				
				// write avcC header
				output.put((byte)0x01);
				// Profile, compatibility and level are the three bytes after the SPS NAL header.
				output.put(buffer.get(spsPos + 0 + 1));
				output.put(buffer.get(spsPos + 1 + 1));
				output.put(buffer.get(spsPos + 2 + 1));
				output.put((byte)0xFF);			// reserved bits, NAL length field size 4
				output.put((byte)0xE1);			// sps count
				
				// sps
				output.put((byte)((spsLen >> 8) & 0xFF));
				output.put((byte)(spsLen & 0xFF));
				output.put(buffer.array(), spsPos, spsLen);
				
				// pps
				output.put((byte)1);			// pps count (1)
				output.put((byte)((ppsLen >> 8) & 0xFF));
				output.put((byte)(ppsLen & 0xFF));
				output.put(buffer.array(), ppsPos, ppsLen);
			}
			else			// already converted
				output.put(paramPacket);
			
			return 0;
		}
		else
			return 0;
	}
}

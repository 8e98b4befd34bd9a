/*
 * Demultiplexes an MPEG transport stream into PES packets. feedData appends bytes to a growing
 * buffer and fixes the packet size once 8 KB have arrived. It then walks complete packets from
 * each 0x47 sync byte and hands them to parsePacket. parsePacket checks continuity, skips the
 * adaptation field and passes the payload to a per-PID stream from streamsByPid. Those streams
 * reach packetQueue through their parser reference and push finished PesPackets onto it, and
 * pollPacket drains the queue in arrival order.
 */
package com.zenlelin.mpegts;

import com.zenlelin.rtmp.RtmpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * TS demux/parsing class
 */
public class CMpegTsParser {
	protected static int TYPE_NONE = 0;
	protected static int TYPE_SECTION = 1;
	
	protected static int STATE_START = 0;
	protected static int STATE_HEADER = 1;
	protected static int STATE_PES_EXT = 2;
	protected static int STATE_PAYLOAD = 3;
	protected static int STATE_DONE = 4;

	protected static int PID_PAT = 0;
	protected static int PID_SDT = 0x11;
	
	protected static int PES_PREFIX_LEN = 6;
	protected static int PES_FIXED_HEADER_LEN = 9;
	/**
	 * Room for the 9-byte fixed header plus the largest optional header, whose length is a single
	 * byte.
	 */
	protected static int PES_BUFFER_SIZE = PES_FIXED_HEADER_LEN + 255;
	/**
	 * Buffer length used for PES packets whose length field is 0.
	 */
	protected static int MAX_PES_LENGTH = 200 * 1024;
	
	protected LinkedList packetQueue = new LinkedList();
	/**
	 * Holds bytes not yet parsed: position marks the end of valid data, and array() is read
	 * directly.
	 */
	protected ByteBuffer pendingBuffer = ByteBuffer.allocate(8192);
	/**
	 * Stays 0 until detection, then is fixed for the rest of the stream.
	 */
	protected int syncPacketSize = 0;
	
	/**
	 * Counts bytes already consumed from the front of pendingBuffer, so streamOffset plus a buffer
	 * index is an absolute stream position.
	 */
	protected long streamOffset = 0;
	
	/**
	 * Keyed by the 13-bit PID. An entry is created the first time its PID appears.
	 */
	protected TreeMap streamsByPid = new TreeMap();
	
	
	/**
	 * Reads in a timestamp value
	 * @return the timestamp value
	 */
	protected static long readTimestamp(byte[] data, int p) {
    // 33-bit timestamp spread over 5 bytes with marker bits
    return
        (((long) (data[p    ] & 0x0e)) << 29) |
         ((long) (data[p + 1] & 0xff)  << 22) |
        (((long) (data[p + 2] & 0xfe)) << 14) |
         ((long) (data[p + 3] & 0xff)  <<  7) |
         ((long) (data[p + 4] & 0xfe)  >>  1);
	}
	
	/**
	 * Counts the number of valid TS sync bytes in a buffer
	 * @param buf
	 * @param bufLen
	 * @param pktLen
	 * @return the number of sync bytes
	 */
	protected static int countSyncBytes(byte[] buf, int bufLen, int pktLen) {
		// Sync byte counts per offset
		int[] syncOffset = new int[204];
		// A hit needs 71 with the transport error bit clear and a nonzero
		// adaptation_field_control. Hits are counted per phase modulo pktLen, and result keeps the
		// best phase, so aligned packets pile onto one phase while stray 71 bytes spread out. For
		// example, 8192 bytes of 188-byte packets score about 43 at 188.
		int result = 0;
		int offset = 0;

		// Loop through all bytes in the buffer
		for (int i = 0; i < bufLen - 3; i++) {
			// Check if at sync byte with valid header
			if ((buf[i] == 71) && ((buf[i + 1] & 0x80) == 0) &&
					((buf[i + 3] & 0x30) != 0)) {
				// Increment count
				syncOffset[offset]++;
				// Check if count is more than result
				if (syncOffset[offset] > result) {
					result = syncOffset[offset];
				}
			}
			// Increment offset
			offset++;
			// Loop around to zero offset
			if (offset == pktLen) {
				offset = 0;
			}
		}
		// Return result
		return result;
	}
	
	/**
	 * Detects MPEG-TS packet size in a buffer
	 * @param buf
	 * @param len
	 * @return the detected packet size, -1 if not detected
	 */
	protected static int detectPacketSize(byte[] buf, int len) {
		// Ensure length is long enough
		if (len < 1021) {
			return -1;
		}
		
		// Calculate byte count for common packet sizes
		int count188 = countSyncBytes(buf, len, 188);
		int count192 = countSyncBytes(buf, len, 192);
		int count204 = countSyncBytes(buf, len, 204);
		
		// Does dvb make sense?
		if ((count188 > count204) && (count188 > count192)) {
			// A size wins only when its count is strictly highest. A tie returns -1, and feedData
			// then falls back to 188.
			return 188;
		}
		// Does blu-ray (M2TS) make sense?
		if ((count192 > count188) && (count192 > count204)) {
			return 192;
		}
		// Does FEC make sense?
		if ((count188 < count204) && (count192 < count204)) {
			return 204;
		}
		// No packet size
		return -1;
	}
	
	
	/**
	 * Parses an MPEG TS packet
	 * @param data
	 * @param pos
	 * @return <0 on error, 0 on success
	 */
	protected int parsePacket(byte[] data, int pos) {
		// Read in PID
		int pid = ((((int)data[pos + 1]) & 0x1f) << 8) | (((int)data[pos + 2]) & 0xff);
		// Read in stream state
		TsStream stream = (TsStream)streamsByPid.get(pid);
		// An unseen PID gets a PesStream of type TYPE_NONE, so table PIDs such as the PAT also
		// take the PES path. There they fail the 00 00 01 check and are discarded.
		if (stream == null) {
			// Create new stream for PID
			stream = new PesStream(this, pid, -1);
			streamsByPid.put(pid, stream);
		}
		// Read in payload unit start and adaption field flags
		boolean start = (data[pos + 1] & 0x40) != 0;
		boolean adaptation = (data[pos + 3] & 0x20) != 0;
		boolean payload = (data[pos + 3] & 0x10) != 0;
		// Read in discontinuity flag
		boolean discontinuity = adaptation && (((int)data[pos + 4]) != 0) && ((data[pos + 5] & 0x80) != 0);
		// Read in continuity counter
		int cc = data[pos + 3] & 0xf;
		// Calculate new continuity counter
		int expected = payload ? ((stream.continuityCounter + 1) & 0xf) : stream.continuityCounter;
		// Check continuity counter value
		boolean good = (pid == 0x1fff) || discontinuity || (stream.continuityCounter < 0) || (expected == cc);
		// The counter must advance by one modulo 16 on packets with payload; for example, a stored
		// 15 expects 0. The check is waived for the null PID 0x1fff, for a signalled discontinuity
		// and for the first packet (counter -1). The new value is stored whether or not it
		// matched.
		stream.continuityCounter = cc;
		if (!good) {
			int streamType = stream.streamType;
			
		}
		// Check payload flag
		if (!payload) {
			return 0;
		} else {
			// Index for start of packet data
			int index = 4;
			// Skip over adaptation field if present
			if (adaptation) {
				// The adaptation field's first byte is its own length, so the payload starts that
				// many bytes plus one after the 4-byte header.
				index += (((int)data[pos + index]) & 0xff) + 1;
			}
			// Ensure index is within bounds
			if (index >= 188) {
				// Bounds are measured from the sync byte against 188, so for 192- and 204-byte
				// packets only the 188 bytes from the sync byte are parsed.
				return 0;
			}
			// A section stream starts its payload with a pointer field
			if (stream.streamType == CMpegTsParser.TYPE_SECTION) {
				// Check payload start indicator
				if (start) {
					// Read in pointer field
					int offset = ((int)data[pos + index]) & 0xff;
					index++;
					// Ensure pointer field is within bounds
					if (index + offset > 188) {
						return 0;
					}
					// Ensure stream still exists
					if ((offset > 0) && good && (streamsByPid.get(pid) == null)) {
						return 0;
					}
					// Adjust state
					index += offset;
				}
			} else {
				// Notify stream of data
				int res = stream.consume(data, pos + index, 188 - index, start, 
						streamOffset + pos);
				// Check for errors
				if (res < 0) {
					return res;
				}
			}
			// Success
			return 0;
		}
	}

	/**
	 * Parses MPEG-TS stream data
	 * @param data
	 * @return result code
	 */
	public long feedData(ByteBuffer data) {
		// Check for null
		if (data == null) {
			// Null input is a state error, while an empty buffer is a successful no-op.
			return RtmpClient.ERROR_BAD_STATE;
		}
	
		// Check for 0 remaining
		if (data.remaining() == 0) {
			return RtmpClient.STATUS_OK;
		}
	
		// Reallocate the buffer if necessary
		if (pendingBuffer.remaining() < data.remaining()) {
			// The buffer grows in 1024-byte steps until the unparsed bytes plus the new data fit.
			// For example, position 8000 in an 8192 buffer with 1000 new bytes grows to 9216, and
			// flip then put copies only the unparsed bytes.
			int newSize = pendingBuffer.capacity();
			while (newSize - pendingBuffer.position() < data.remaining()) newSize += 1024;
			ByteBuffer newBuffer = ByteBuffer.allocate(newSize);
			newBuffer.clear();
			// Copy the buffered data into the new buffer
			pendingBuffer.flip();
			newBuffer.put(pendingBuffer);
			pendingBuffer = newBuffer;
		}
		
		// Copy data into buffer
		pendingBuffer.put(data);

		// Figure out the size of the sync packet, currently assuming MPEG-TS packets
		int packetSize;
		if (syncPacketSize == 0) {
			// Wait for 8 KB of data before detecting the packet size
			if (pendingBuffer.position() < 8192) {
				// Detection needs enough packets to compare, so data only accumulates until 8 KB
				// are buffered.
				return RtmpClient.STATUS_OK;
			}
			// Set packet size
			packetSize = detectPacketSize(pendingBuffer.array(), 
					pendingBuffer.position());
			if (packetSize <= 0) {
				// When detection returns -1, the standard 188-byte size is used.
				packetSize = 188;
			}
			syncPacketSize = packetSize;
		} else {
			// Set packet size from cached value
			packetSize = syncPacketSize;
		}
		
		// Process packets
		int index = 0;
		// Only whole packets are parsed. A byte that is not 71 is skipped on its own to regain
		// sync, and a trailing partial packet waits for the next call.
		while ((pendingBuffer.position() - index) >= packetSize) {
			// Check for sync byte
			if (pendingBuffer.array()[index] != 71) {
				index++;
				continue;
			}
			// Process as an MPEG-TS packet
			parsePacket(pendingBuffer.array(), index);
			// Increment index
			index += packetSize;
		}
		
		// Consume extra data
		if (index > 0) {
			// Adjust stream offset
			streamOffset += index;
			// Check if we need to shift
			if (index < pendingBuffer.position()) {
				// Leftover bytes move to the front so the next call appends after them.
				System.arraycopy(pendingBuffer.array(), index, pendingBuffer.array(), 
						0, pendingBuffer.position() - index);
				// Set position
				pendingBuffer.position(pendingBuffer.position() - index);
			} else {
				// No shift needed, we processed all data
				pendingBuffer.position(0);
			}
		}
		
		// Success
		return RtmpClient.STATUS_OK;
	}
	
	
	/**
	 * Polls a packet from this MPEG-TS stream
	 * @return PES packet if available, null otherwise
	 */
	public PesPacket pollPacket() {
		// Ensure packet queue isn't empty
		if (packetQueue.isEmpty()) {
			return null;
		}
		// Retrieve next packet
		return (PesPacket)packetQueue.removeFirst();
	}
	
	public static void main(String[] args) {
		try {
			CMpegTsParser parser = new CMpegTsParser();
			File f = new File("e:\\hdpvr.m2ts");
			FileInputStream fis = new FileInputStream(f);
			byte[] data = new byte[1024];
			int numRead;
			int count = 0;
			// Each read is fed with its limit set to numRead. Reusing the array works because put
			// copies the bytes into pendingBuffer.
			while ((numRead = fis.read(data)) > 0) {
				ByteBuffer bb = ByteBuffer.wrap(data);
				bb.position(0);
				bb.limit(numRead);
				parser.feedData(bb);
				// Parse packets
				PesPacket pesPacket;
				while ((pesPacket = parser.pollPacket()) != null) {
					System.out.println(String.format("pts = %d, dts = %d, size = %d", 
							pesPacket.pts, pesPacket.dts, pesPacket.data.length));
					if (++count >= 1000) {
						return;
					}
				}
			}
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}

/*
 * Reassembles the PES packets of one PID from transport-packet payloads. consume runs a state
 * machine through five states. START gathers the 6-byte prefix (start code, stream id, length),
 * HEADER completes the 9-byte fixed header, and PES_EXT reads the optional header holding PTS, DTS
 * and extension fields. PAYLOAD accumulates data, and DONE drops bytes until the next unit start.
 * buildPacket turns the gathered state into a PesPacket appended to the owning parser's
 * packetQueue.
 */
package com.zenlelin.mpegts;

public class PesStream extends TsStream {
	/**
	 * Stream ID
	 */
	public int streamId = 0;
	/**
	 * Flags
	 */
	public int flags = 0;
	/**
	 * State
	 */
	public int state = CMpegTsParser.STATE_DONE;
	/**
	 * Buffer fill
	 */
	public int bufferFill = 0;
	/**
	 * Packet flags
	 */
	public int packetFlags = 0;
	/**
	 * PES Length
	 */
	public int pesLength = 0;
	/**
	 * Header length
	 */
	public int headerLength = 0;
	/**
	 * Extension value
	 */
	public int extensionValue = 0;
	/**
	 * PTS
	 */
	public long pts = Long.MIN_VALUE;
	/**
	 * DTS
	 */
	public long dts = Long.MIN_VALUE;
	/**
	 * Packet offset
	 */
	public long packetOffset = 0;
	/**
	 * Buffer
	 */
	public byte[] headerBuffer = new byte[CMpegTsParser.PES_BUFFER_SIZE];
	/**
	 * Payload data
	 */
	public byte[] payload = null;
	
	/**
	 * Constructor
	 * @param parser
	 * @param _pid
	 * @param _streamId
	 */
	public PesStream(CMpegTsParser parser, int _pid, int _streamId) {
		super(parser);
		pid = _pid;
		streamType = CMpegTsParser.TYPE_NONE;
		streamId = _streamId;
	}
	
	/**
	 * Constructs a pes packet from the current stream state
	 * @return PesPacket
	 */
	protected PesPacket buildPacket() {
		PesPacket pesPacket = new PesPacket();
		// Copy data into a byte array
		pesPacket.data = new byte[bufferFill];
		// Only the bufferFill valid bytes are copied, so the packet matches its data rather than
		// the pesLength + 8 allocation.
		System.arraycopy(payload, 0, pesPacket.data, 0, bufferFill);
		if (pesLength != CMpegTsParser.MAX_PES_LENGTH) {
		}
		// Copy timestamp data
		pesPacket.pts = pts;
		pesPacket.dts = dts;
		pesPacket.offset = packetOffset;
		pesPacket.flags = packetFlags;
		// Reset timestamp values
		pts = Long.MIN_VALUE;
		dts = Long.MIN_VALUE;
		// Reset buffer information
		payload = null;
		bufferFill = 0;
		packetFlags = 0;
		// Return packet
		return pesPacket;
	}

	/**
	 * A unit start first emits any data still buffered in PAYLOAD, which is how packets of
	 * unbounded length end. Bounded packets are emitted once headerLength (9 plus header byte 8) +
	 * bufferFill equals pesLength + 6. For example, pesLength 1000 with 5 optional header bytes
	 * gives headerLength 14 and completes at 992 payload bytes.
	 */
	@Override
	public int consume(byte[] data, int offset, int length, boolean start, 
			long packetPos) {
		// Check for start state flag
		if (start) {
			// Check for valid PES state with data
			if ((state == CMpegTsParser.STATE_PAYLOAD) && (bufferFill > 0)) {
				// Allocate packet for consumer
				parser.packetQueue.add(buildPacket());
			}
			// Reset state
			state = CMpegTsParser.STATE_START;
			bufferFill = 0;
			// The absolute stream position of the transport packet where this PES packet starts.
			packetOffset = packetPos;
		}
		// Start index for data processing
		int index = offset;
		// Read in data
		while (length > 0) {
			if (state == CMpegTsParser.STATE_START) {
				// Calculate amount of data available up to the fixed header length
				int toRead = CMpegTsParser.PES_PREFIX_LEN - bufferFill;
				// Header bytes may span transport packets, so each state copies only what is still
				// missing and waits for more.
				if (toRead > length) {
					toRead = length;
				}
				// Copy data into the header buffer
				System.arraycopy(data, index, headerBuffer, bufferFill, toRead);
				// Adjust state
				bufferFill += toRead;
				index += toRead;
				length -= toRead;
				// Check for complete header information
				if (bufferFill == CMpegTsParser.PES_PREFIX_LEN) {
					// Ensure packet is a PES packet
					if ((headerBuffer[0] != 0) || 
						(headerBuffer[1] != 0) ||
						(headerBuffer[2] != 1))
					{
						// Wrong header
						state = CMpegTsParser.STATE_DONE;
						// Without the 00 00 01 start code the data is not a PES packet, so it is
						// ignored until the next unit start.
						continue;
					}
					// Set stream ID
					int streamId = (((int)headerBuffer[3]) & 0xff) | 0x100;
					// Check for padding stream
					if (streamId == 0x1be) {
						// The 0x100 added above lets ids compare with their full start-code value;
						// 0x1be is the padding stream, which is discarded.
						state = CMpegTsParser.STATE_DONE;
						continue;
					}
					// Get PES packet length
					pesLength = 
						(((int)headerBuffer[4]) & 0xff) << 8 |
						(((int)headerBuffer[5]) & 0xff);
					if (pesLength == 0) {
						// A length of 0 means unbounded. The packet then ends at the next unit
						// start, or earlier if MAX_PES_LENGTH bytes fill.
						pesLength = CMpegTsParser.MAX_PES_LENGTH;
					}
					// Allocate payload buffer
					payload = new byte[pesLength + 8];
					// Check allocation
					if (payload == null) {
						return -1;
					}
					// Check stream id type
					if ((streamId == 0x1bc) || (streamId == 0x1bf) ||
							(streamId == 0x1f0) || (streamId == 0x1f1) ||
							(streamId == 0x1ff) || (streamId == 0x1f2) ||
							(streamId == 0x1f8)) {
						// Move state to payload
						state = CMpegTsParser.STATE_PAYLOAD;
						// Reset buffer fill
						bufferFill = 0;
					} else {
						// Read in PES fixed header
						state = CMpegTsParser.STATE_HEADER;
					}
				}
			} else if (state == CMpegTsParser.STATE_HEADER) {
				// Calculate amount of data to read
				int toRead = CMpegTsParser.PES_FIXED_HEADER_LEN - bufferFill;
				// Sanity check
				if (toRead < 0) {
					return -1;
				}
				// Clip read to remaining data
				if (toRead > length) {
					toRead = length;
				}
				// Read in data
				System.arraycopy(data, index, headerBuffer, bufferFill, toRead);
				// Adjust state
				bufferFill += toRead;
				index += toRead;
				length -= toRead;
				// Check for completion
				if (bufferFill == CMpegTsParser.PES_FIXED_HEADER_LEN) {
					// Read in header length
					headerLength = (((int)headerBuffer[8]) & 0xff) + CMpegTsParser.PES_FIXED_HEADER_LEN;
					// Read in extension data
					state = CMpegTsParser.STATE_PES_EXT;
				}
			} else if (state == CMpegTsParser.STATE_PES_EXT) {
				// Calculate amount of data to read
				int toRead = headerLength - bufferFill;
				// Sanity check
				if (toRead < 0) {
					return -1;
				}
				// Clip read to remaining data
				if (toRead > length) {
					toRead = length;
				}
				// Read in data
				System.arraycopy(data, index, headerBuffer, bufferFill, toRead);
				// Adjust state
				bufferFill += toRead;
				index += toRead;
				length -= toRead;
				// Check for completion
				if (bufferFill == headerLength) {
					// Start processing packet extension data at offset 9
					int o = CMpegTsParser.PES_FIXED_HEADER_LEN;
					// Reset timestamps
					pts = dts = Long.MIN_VALUE;
					// Process stream flags
					int streamFlags = headerBuffer[7];
					// The top two bits of header byte 7 select the timestamps that follow, 5 bytes
					// each. 10 means PTS only, which also serves as DTS; 11 means PTS then DTS;
					// other values leave both at Long.MIN_VALUE.
					if ((streamFlags & 0xc0) == 0x80) {
						// Read in PTS
						dts = pts = CMpegTsParser.readTimestamp(headerBuffer, o);
						o += 5;
					} else if ((streamFlags & 0xc0) == 0xc0) {
						// Read in PTS & DTS
						pts = CMpegTsParser.readTimestamp(headerBuffer, o);
						o += 5;
						// Read in DTS
						dts = CMpegTsParser.readTimestamp(headerBuffer, o);
						o += 5;
					}
					// Extended streams
					extensionValue = -1;
					// PES extension data present?
					if ((streamFlags & 0x01) != 0) {
						// Read in PES extension flags
						int extFlags = headerBuffer[o++];
						// Skip the optional fields in front of the extension field
						int skip = (extFlags >> 4) & 0x0b;
						// extFlags bits 7, 5 and 4 flag private data (16 bytes), a sequence
						// counter (2) and a P-STD buffer (2). Masking with 0x0b gives 8, 2 and 1,
						// and adding skip & 0x09 turns these into byte counts; for example, 0x81
						// gives o + 16. The id extension is read only if flag 2 is set, no pack
						// header precedes it and it fits within headerLength.
						int extOffset = o + (skip + (skip & 0x09));
						// Stream ID extension
						if ((extFlags & 0x41) == 0x01 && extOffset + 2 <= headerLength &&
								(headerBuffer[extOffset + 0] & 0x7f) > 0 &&
								(headerBuffer[extOffset + 1] & 0x80) == 0) {
							// Read in extension value
							extensionValue = headerBuffer[extOffset + 1] & 0xff;
						}
					}
					// Advance state back to payload
					state = CMpegTsParser.STATE_PAYLOAD;
					// Reset buffer fill
					bufferFill = 0;
				}
			} else if (state == CMpegTsParser.STATE_PAYLOAD) {
				// Copy data into packet buffer
				if (length > 0 && payload != null) {
					// Check if we need to spit out the packet
					if ((bufferFill > 0) && 
							((bufferFill + length) > pesLength)) {
						// Allocate packet for consumer
						parser.packetQueue.add(buildPacket());
						// Allocate new buffer
						pesLength = CMpegTsParser.MAX_PES_LENGTH;
						// After a split, the incoming bytes start a fresh buffer of maximum size.
						payload = new byte[pesLength + 8];
						// Check allocation
						if (payload == null) {
							return -1;
						}
					// Sanity check, new packets won't be larger than the maximum packet length
					} else if ((bufferFill == 0) && (length > pesLength)) {
						// A first chunk longer than pesLength is cut to fit, so the copy stays
						// inside the buffer.
						length = pesLength;
					}
					// Copy data into payload buffer
					System.arraycopy(data, index, payload, bufferFill, length);
					// Increment state
					bufferFill += length;
				}
				// All remaining data consumed
				length = 0;
				// Is this packet complete already?
				if ((pesLength < CMpegTsParser.MAX_PES_LENGTH) && 
						((headerLength + bufferFill) == (pesLength + CMpegTsParser.PES_PREFIX_LEN))) {
					// Allocate packet for consumer
					parser.packetQueue.add(buildPacket());
				}
			} else if (state == CMpegTsParser.STATE_DONE) {
				// In DONE the rest of this payload is ignored; only a unit start leaves this
				// state.
				length = 0;
				break;
			}
		}
		return 0;
	}
	
}

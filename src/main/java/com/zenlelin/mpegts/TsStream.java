/*
 * Base type for the per-PID state that CMpegTsParser keeps. Subclasses implement consume to
 * receive each packet's payload, its unit-start flag and its absolute stream offset.
 */
package com.zenlelin.mpegts;

/**
 * MPEG-TS stream class
 */
public abstract class TsStream {
	/**
	 * Reference to parser
	 */
	protected CMpegTsParser parser;
	/**
	 * PID
	 */
	public int pid = 0;
	/**
	 * Continuity counter
	 */
	public int continuityCounter = -1;
	/**
	 * Stream type
	 */
	public int streamType = CMpegTsParser.TYPE_NONE;
	
	/**
	 * Constructor
	 * @param _parser
	 */
	protected TsStream(CMpegTsParser _parser) {
		parser = _parser;
		pid = 0;
		// -1 means no packet seen yet, which parsePacket treats as a passing continuity check.
		continuityCounter = -1;
		streamType = CMpegTsParser.TYPE_NONE;
	}
	
	/**
	 * Processes data from an MPEG-TS stream packet
	 * @param data
	 * @param offset
	 * @param length
	 * @param start
	 * @param packetPos
	 * @return <0 on error, 0 on success
	 */
	public abstract int consume(byte[] data, int offset, int length, boolean start, 
			long packetPos);
	
	
}

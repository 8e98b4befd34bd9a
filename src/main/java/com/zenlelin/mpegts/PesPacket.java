package com.zenlelin.mpegts;

/**
 * PES packet from MPEG-TS stream
 */
public class PesPacket {
	/**
	 * PTS
	 */
	long pts;
	/**
	 * DTS
	 */
	long dts;
	/**
	 * Packet offset
	 */
	long offset;
	/**
	 * Packet flags
	 */
	int flags;
	/**
	 * Data
	 */
	byte[] data;
	
	/**
	 * Protected constructor
	 */
	protected PesPacket() {
	}
	
}

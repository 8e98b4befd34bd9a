/*
 * Holds one FLV tag's file position, header fields and running number.
 */
package com.zenlelin.rtmp;

public class FlvIndexEntry {
	public long offset;
	public short tagType;
	public long timestamp;
	public int streamId;
	public int dataSize;
	public int index;
}

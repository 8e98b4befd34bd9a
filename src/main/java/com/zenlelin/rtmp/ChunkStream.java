/*
 * Holds the state for one chunk stream: header and partial-message maps, a buffer, timestamps and
 * a stream id. reset clears the maps, empties the buffer and zeroes timestamp, but keeps
 * lastTimestamp and streamId.
 */
package com.zenlelin.rtmp;

import java.nio.ByteBuffer;
import java.util.TreeMap;

public class ChunkStream {
	public TreeMap chunkHeaders;
	public TreeMap partialMessages;
	public ByteBuffer buffer;
	public long timestamp;
	public long lastTimestamp;
	public int streamId;
	
	public ChunkStream() {
		chunkHeaders = new TreeMap();
		partialMessages = new TreeMap();
		if(buffer != null) {
			buffer.position(0);		
			buffer.limit(0);
		}
		timestamp = 0;
	}
	
	public void reset() {
		chunkHeaders.clear();
		partialMessages.clear();
		if(buffer != null) {
			buffer.position(0);		
			buffer.limit(0);
		}
		timestamp = 0;
	}
}

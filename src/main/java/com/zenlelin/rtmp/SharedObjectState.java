package com.zenlelin.rtmp;

import java.nio.ByteBuffer;
import java.util.TreeMap;

public class SharedObjectState
{
	public TreeMap<Integer, PacketBatch> values = new TreeMap<Integer, PacketBatch>();
	public TreeMap<Integer, CVHAMF> changes = new TreeMap<Integer, CVHAMF>();
	public long nextChunkStreamId;
	public long currentChunkStreamId;
	public int chunkSize;
	public ByteBuffer buffer;

	public SharedObjectState()
	{
		if(buffer != null)
		{
			buffer.position(0);
			buffer.limit(0);
		}
		nextChunkStreamId = 0;
	}

	/**
	 * Clears values and pending changes, empties the buffer without releasing it, and restarts
	 * nextChunkStreamId at 0.
	 */
	public void reset()
	{
		values.clear();
		changes.clear();
		if(buffer != null)
		{
			buffer.position(0);
			buffer.limit(0);
		}
		nextChunkStreamId = 0;
	}
}

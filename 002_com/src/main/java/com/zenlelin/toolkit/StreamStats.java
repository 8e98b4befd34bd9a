package com.zenlelin.toolkit;

import com.zenlelin.amf.AmfBody;
import com.zenlelin.amf.RtmpPacket;

/**
 * Per-stream state in public fields. This class does no locking of its own.
 */
public class StreamStats {

	public AmfBody info = null;
	
	public RtmpPacket readBuffer = null;
	public RtmpPacket writeBuffer = null;

	public boolean isKey = false;
	public long timestamp = 0;
	public boolean isEnd = false;

	public long startTime = 0, endTime = 0;

}

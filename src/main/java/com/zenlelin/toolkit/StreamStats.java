package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMFInvoke;
import com.zenlelin.rtmp.CVHAMF;

/**
 * Per-stream state in public fields. This class does no locking of its own.
 */
public class StreamStats {

	public CVHAMFInvoke info = null;
	
	public CVHAMF readBuffer = null;
	public CVHAMF writeBuffer = null;

	public boolean isKey = false;
	public long timestamp = 0;
	public boolean isEnd = false;

	public long startTime = 0, endTime = 0;

}

package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFInvoke;

/**
 * ScreenStreamer's clock for audio relayed from another stream: the offset between the relayed
 * timestamps and the capture's own, the next timestamp to send and the frames kept for timeouts.
 * Guarded by its own monitor.
 */
public class SyncState {
	public long startTime = 0;
	public long nextTimestamp = 0;
	public long timeOffset = 0;
	public boolean offsetApplied = false;
	public boolean clockStarted = false;
	public CVHAMF pendingFrame = null;
	public CVHAMF lastFrame = null;
	public CVHAMFInvoke metaInvoke = null;
}

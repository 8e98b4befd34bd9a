/*
 * Callbacks RtmpConnection makes under its lock: on attach, for metadata, and for each stream
 * message.
 */
package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFInvoke;

public interface StreamListener {
	public void onAttached();
	public void onMetaData(CVHAMFInvoke meta);
	public void onFrame(CVHAMF frame, boolean headerFrame, boolean firstFrameSent);
}

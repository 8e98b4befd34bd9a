package com.zenlelin.media;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtsp.TrackInfo;

/**
 * Sink fed RTP packets with a timestamp, and notified once per frame.
 */
public interface MetadataChannel {

	public void setMetadata(CVHAMFData d);
	
	public void onPacket(RtpPacket aPacket, long ts);

	public void onFrame(TrackInfo payloadType);

	public CVHAMF getOutbound();

	public CVHAMF getInbound();

}

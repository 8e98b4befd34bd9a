package com.zenlelin.media;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtsp.TrackInfo;

/**
 * Sink fed RTP packets with a timestamp, after its track is set.
 */
public interface MetadataChannel {

	public void setMetadata(CVHAMFData d);
	
	public void onPacket(RtpPacket aPacket, long ts);

	public void setTrack(TrackInfo track);

	public CVHAMF pollPacket();

	public CVHAMF getConfigPacket();

}

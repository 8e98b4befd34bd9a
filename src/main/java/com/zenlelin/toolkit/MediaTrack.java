package com.zenlelin.toolkit;

import com.zenlelin.media.MetadataChannel;
import com.zenlelin.media.RtpSequenceTracker;
import com.zenlelin.rtsp.TrackInfo;

/**
 * One "m=" track of an RTSP source's SDP, as RtspSession sets it up and feeds it.
 */
public class MediaTrack {

	// interleaved RTP channel, given at SETUP (RTCP on channel + 1)
	public int channel = -1;
	// a=control: value
	public String control = null;
	// first format number of the "m=" line
	public String format = "";
	public String mediaType = "";
	public int port = 0;
	public TrackInfo payloadType = null;
	public MetadataChannel packetizer = null;
	public RtpSequenceTracker tracker = new RtpSequenceTracker();
}

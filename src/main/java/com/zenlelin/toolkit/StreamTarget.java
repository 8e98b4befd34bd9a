/*
 * Plain holder for a stream destination: host, port, app and stream names, track info, a session
 * id defaulting to -1, and the output format.
 */
package com.zenlelin.toolkit;

import com.zenlelin.media.MetadataChannel;
import com.zenlelin.rtsp.TrackInfo;

public class StreamTarget {
	public String serverHost = "";
	public int serverPort = 0;
	public String appName = "";
	public String streamName = "";
	
	public TrackInfo encoder = null;
	public int sessionId = -1;
	
	public MetadataChannel outputFormat = null;
}

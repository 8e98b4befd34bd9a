/*
 * Holds one stream's host, port, application and stream names, the auth track info, the state (-1
 * by default) and the metadata handler.
 */
package com.zenlelin.toolkit;

import com.zenlelin.media.MetadataChannel;
import com.zenlelin.rtsp.TrackInfo;

public class StreamConfig 
{
	public String host = "";
	public int port = 0;
	
	public String appName = "";
	public String streamName = "";
	
	public TrackInfo auth = null;
	
	public int state = -1;
	public MetadataChannel handler = null;
}

package com.zenlelin.toolkit;

import com.zenlelin.media.MetadataChannel;
import com.zenlelin.rtsp.TrackInfo;

/**
 * Plain mutable holder; status starts at -1, and source and endpoint at null.
 */
public class ConnectionSettings {
	public String name = "";

	public int code = 0;

	public String key = "";
	
	public String value = "";
	
	public TrackInfo source = null;
	
	public int status = -1;
	
	public MetadataChannel endpoint = null;
}

package com.zenlelin.toolkit;

import com.zenlelin.media.OutputFormat;
import com.zenlelin.media.RtpPayloadType;

/**
 * Holder for one publish destination. sessionId -1 and null encoder or outputFormat mean unset.
 */
public class StreamTarget {
	public String serverHost = "";
	public int serverPort = 0;
	public String appName = "";
	public String streamName = "";
	
	public RtpPayloadType encoder = null;
	public int sessionId = -1;
	
	public OutputFormat outputFormat = null;
}

package com.zenlelin.toolkit;

import com.zenlelin.core.ChannelSource;
import com.zenlelin.core.Endpoint;

/**
 * Plain mutable holder; status starts at -1, and source and endpoint at null.
 */
public class ConnectionSettings {
	public String name = "";

	public int code = 0;

	public String key = "";
	
	public String value = "";
	
	public ChannelSource source = null;
	
	public int status = -1;
	
	public Endpoint endpoint = null;
}

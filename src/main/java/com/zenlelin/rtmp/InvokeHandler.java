/*
 * Callbacks for an incoming invoke and for response data, each passed the connection.
 */
package com.zenlelin.rtmp;

import java.util.TreeMap;

public interface InvokeHandler
{
	public void onInvoke       ( Object conn, CVHAMFInvoke invoke );
	public void onResponse     ( Object conn, TreeMap data         );
}

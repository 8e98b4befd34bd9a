/*
 * Declares what callers use to reach a media server: attaching handlers and listeners, connecting
 * and disconnecting, sending packets, and querying stream id, readiness and timestamps.
 */
package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.toolkit.util.IVHEventHandler;

/**
 * Client side of a media-server connection. NullServerConnection implements it without any server.
 */
public interface ServerConnection {
	
	public void setEventHandler(IVHEventHandler eventHandler);
	public void setConnectionListener(StreamListener2 listener);

	/**
	 * NullServerConnection returns -1 here while isReady stays true.
	 */
	public long getLastTimestamp();
	public long connect(String url);
	public long disconnect();
	public long getStreamId();
	public void notifyStatus(String code, String descm);
	public long sendPacket(CVHAMF packet);
	public boolean isReady();
	public boolean isAlive();
	public String getServerName();
	public boolean needsKeyframe();

}

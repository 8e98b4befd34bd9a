package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.toolkit.util.IVHEventHandler;

/**
 * Network side of a StreamSession. ServerSource or UrlSource is chosen from the shape of the
 * source URL.
 */
public interface MediaSource {

	public abstract boolean isReady();

	public abstract long getLastTimestamp();

	public abstract boolean isAlive();

	public abstract void setEventHandler(IVHEventHandler handler);

	public abstract void setListener(StreamListener2 listener);

	public abstract long disconnect();

	public abstract long open(String source);

	public abstract void sendCommand(String name, String flags);

	public abstract long write(CVHAMF packet);

	public abstract long getStreamId();

	public abstract String getTypeName();

}

package com.zenlelin.rtmp;

/**
 * A connection that can be closed and tells whether it is still alive.
 */
public interface Heartbeat
{
	long close();
	boolean isAlive();
}

package com.zenlelin.rtmp;

/**
 * Implementations report a timestamp and whether they still count as alive.
 */
public interface Heartbeat
{
	long getTimestamp();
	boolean isAlive();
}

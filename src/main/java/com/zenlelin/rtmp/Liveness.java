/*
 * Reports when the object was last active and whether it counts as alive.
 */
package com.zenlelin.rtmp;

public interface Liveness {
	public abstract long getLastActive();
	public abstract boolean isAlive();
}

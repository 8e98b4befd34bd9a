/*
 * Receives PostprocEvent callbacks with a string array payload.
 */
package com.zenlelin.nativelibs;

public interface PostprocEventListener {
	public void onEvent(PostprocEvent event, String[] data);
}

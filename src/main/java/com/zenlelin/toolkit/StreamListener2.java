package com.zenlelin.toolkit;

/**
 * The type of MediaRelay's listener field, set through setConnectionListener.
 */
public interface StreamListener2
{
	public void onRemoteCommand(String command);
}

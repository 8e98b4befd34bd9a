package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.toolkit.util.IVHEventHandler;

/**
 * Performs no I/O. connect, disconnect and sendPacket return 0, the stream id is 0, getLastTimestamp
 * is -1, and it always reports ready and alive, never asking for a key frame.
 */
public class NullServerConnection implements ServerConnection {

	@Override
	public long connect(String host_name) {
		return 0;
	}

	@Override
	public void notifyStatus(String event, String desc) {
		;
	}

	@Override
	public long disconnect() {
		return 0;
	}

	@Override
	public long getLastTimestamp() {
		return -1;
	}

	@Override
	public long getStreamId() {
		return 0;
	}

	@Override
	public long sendPacket(CVHAMF pkt) {
		return 0;
	}

	@Override
	public void setEventHandler(IVHEventHandler handler) {
		;
	}

	@Override
	public void setConnectionListener(StreamListener2 listener) {
		;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean isAlive() {
		return true;
	}

	@Override
	public String getServerName() {
		return "NOSERVER";
	}

	@Override
	public boolean needsKeyframe() {
		return false;
	}

}

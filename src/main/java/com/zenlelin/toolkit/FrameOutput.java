package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.toolkit.util.IVHEventHandler;

/**
 * Where a capture's tags go: the RTMP publisher (RtmpPublisher), the built-in server for players
 * (MiniCaptureSession) or a delay gateway. An output that queues nothing has no last timestamp
 * and never asks for a key frame.
 */
public interface FrameOutput
{
	long getStreamId();
	void setEventHandler(IVHEventHandler handler);
	String getTypeName();
	long write(CVHAMF tag);

	default long getUnlimitedDuration() { return -1; }
	default boolean isReady() { return true; }
	default boolean isRecording() { return false; }
	default boolean acceptsMetadata() { return true; }
	/** Timestamp of the earliest video frame still queued, or -1. */
	default long getLastTimestamp() { return -1; }
	/** True once after a new player joined, so the next video frame is a key frame. */
	default boolean needsKeyframe() { return false; }

	// The names ScreenStreamer and AudioCaptureThread2 call.
	default long getStreamNumber() { return getStreamId(); }
	default long send(CVHAMF tag) { return write(tag); }
	default long sendFrame(CVHAMF tag) { return write(tag); }
}

package com.zenlelin.toolkit;

import com.zenlelin.toolkit.engine.WatermarkImage;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * The settings of one capture, shared by its video side (ScreenStreamer.settings) and its audio
 * side (AudioCaptureThread2.state) and changed by CaptureThread while they run. Every reader and
 * writer locks on it.
 */
public class SharedObjectCode {
	/** Mixer index of the capture line; null until the first audio configure, -1 for the default line. */
	public Integer audioDevice = null;
	/** Captured audio frames are dropped. */
	public boolean audioMuted = false;
	/** Captured audio frames are replaced by silence. */
	public boolean micMuted = false;
	/** Permission flags of the licence policy. */
	public int flags = 0;
	/** Milliseconds per video frame; 0 until a source sets it. */
	public int frameTimeMs = 0;
	public long framesSent = 0;
	public long framesDropped = 0;
	public long framesSkipped = 0;
	/** The two pause flags: video frames stop while suspended, relayed audio while either is set. */
	public boolean hidden = false;
	public boolean suspended = false;
	public Rectangle screenRegion = new Rectangle();
	public Dimension outputSize = new Dimension();
	/** The video source item (vsrc); a change is picked up by the running capture. */
	public String sourceName = "screen";
	public WatermarkImage[] watermarks = null;
	/** The audio source item (asrc) and the audio codec item (aud). */
	public String audioSource = "";
	public String audioCodec = "";
	/** The video encoder's options from the config (vid) and from a live change; paramsChanged asks the encoder to take them. */
	public String baseParams = null;
	public String extraParams = null;
	public boolean paramsChanged = false;
}

package com.zenlelin.toolkit;

import com.zenlelin.nativelibs.LibLoadStatus;
import com.zenlelin.rtmp.AmfType;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.CVHAMFInvoke;
import com.zenlelin.rtmp.FlvRecorder;
import com.zenlelin.rtmp.encoder.EncoderOptions;
import com.zenlelin.rtmp.encoder.H264Encoder;
import com.zenlelin.rtmp.encoder.Svc1Encoder;
import com.zenlelin.rtmp.encoder.Svc2Encoder;
import com.zenlelin.rtmp.encoder.VideoEncoder;
import com.zenlelin.toolkit.engine.LicenseManager;
import com.zenlelin.toolkit.engine.LicensePolicy;
import com.zenlelin.toolkit.engine.Permission;
import com.zenlelin.toolkit.filters.InputEvent;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.awt.Robot;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * One capture stream (menu 1, start_streaming). CommandProcessor creates one per capture id, sets
 * eventHandler, captureContext and config, starts it, and calls the other members from its worker
 * thread. run() splits the config, asks the licence policy, opens the output that the destination
 * names and starts the sources; they hand their tags to this object, which passes them to the
 * output through a TagDispatcher.
 *
 * The config is DEST\vsrc:SRC&opts\vid:CODEC&opts\asrc:dev[:N]&opts\aud:CODEC&opts\vproc:NAME&opts
 * \aproc:NAME&opts. Items are separated by backslashes; empty items (the applet writes a double
 * backslash) and items of no known key are skipped, a later vsrc, vid, asrc or aud replaces an
 * earlier one, and each vproc and aproc adds a filter. Backslashes before the first known item
 * belong to DEST, a file path on Windows.
 */
public class CaptureThread extends Thread implements FrameOutput, StreamListener2 {
	/** What capture_list and framestats report. */
	public static class Stats {
		public String state = "starting";
		public String type = "none";
		public String source = "";
		public int left, top, width, height;
		/** Video frames taken from the source, video frames encoded, and media frames handed to the output. */
		public long framesCaptured, framesEncoded, framesSent;
	}

	public IVHEventHandler eventHandler = null;
	/** The toolkit's capture context, kept as CommandProcessor hands it over. */
	public Object captureContext = null;
	public String config = "";
	public final Stats stats = new Stats();

	protected String destination = "";
	protected String videoSource = null;
	protected String videoCodec = null;
	protected String audioSource = "";
	protected String audioCodec = "";
	protected final ArrayList<PostprocSlot> videoFilters = new ArrayList<PostprocSlot>();
	protected final ArrayList<FilterSlot> audioFilters = new ArrayList<FilterSlot>();

	protected final ScreenStreamer streamer = new ScreenStreamer();
	protected final TagDispatcher dispatcher = new TagDispatcher(this);
	protected FrameOutput output = null;
	protected FlvRecorder recorder = null;
	protected RtmpClient relay = null;

	protected int remoteControl = 0;
	protected final String[] remoteKeys = new String[2];
	protected final LinkedList<String> remoteCommands = new LinkedList<String>();
	/** The page's metadata fields (insert_custommeta), sent again in full with each insert. */
	protected final CVHAMFData customMeta = new CVHAMFData(AmfType.ValObject);

	protected final Object stopLock = new Object();
	protected boolean stopped = false;

	/** openOutput's answer when the policy refuses to record to a file. */
	protected static final long RECORD_REFUSED = -5;

	protected static final String[] ITEM_KEYS = { "vsrc", "vid", "asrc", "aud", "vproc", "aproc" };

	/**
	 * Splits the config into its items.
	 */
	protected void parseConfig(String config) {
		String[] items = config.split("\\\\", -1);
		boolean inDestination = true;
		destination = items[0];
		for (int i = 1; i < items.length; i++) {
			int sep = items[i].indexOf(':');
			String key = (sep > 0) ? items[i].substring(0, sep) : "";
			String value = (sep > 0) ? items[i].substring(sep + 1) : "";
			boolean known = false;
			for (String k : ITEM_KEYS)
				known |= k.equals(key);
			if (inDestination && !known && items[i].length() > 0) {
				destination += "\\" + items[i];
				continue;
			}
			inDestination = false;
			if (key.equals("vsrc")) {
				videoSource = value;
			} else if (key.equals("vid")) {
				videoCodec = value;
			} else if (key.equals("asrc")) {
				audioSource = value;
			} else if (key.equals("aud")) {
				audioCodec = value;
			} else if ((key.equals("vproc") || key.equals("aproc")) && (filterName(value).length() > 0)) {
				if (key.equals("vproc")) {
					PostprocSlot slot = new PostprocSlot();
					slot.filterName = filterName(value);
					slot.value = filterParams(value);
					slot.enabled = 1;
					videoFilters.add(slot);
				} else {
					FilterSlot slot = new FilterSlot();
					slot.filterName = filterName(value);
					slot.pendingParam = filterParams(value);
					slot.pendingEnabled = 1;
					audioFilters.add(slot);
				}
			} else if (items[i].length() > 0) {
				log("config item ignored: " + items[i]);
			}
		}
	}

	protected static String filterName(String spec) {
		return (spec.indexOf('&') >= 0) ? spec.substring(0, spec.indexOf('&')) : spec;
	}

	protected static String filterParams(String spec) {
		return (spec.indexOf('&') >= 0) ? spec.substring(spec.indexOf('&') + 1) : "";
	}

	/**
	 * The video encoder a vid item names; the applet writes "-svc2". Any other name is raw video.
	 */
	protected static EncoderOptions createEncoder(String codec) {
		String name = filterName(codec);
		if (name.startsWith("-"))
			name = name.substring(1);
		if (name.equals("svc1"))
			return new Svc1Encoder();
		if (name.equals("svc2"))
			return new Svc2Encoder();
		if (name.equals("h264"))
			return new H264Encoder();
		return new VideoEncoder();
	}

	protected void log(String text) {
		if (eventHandler != null)
			eventHandler.VHEvent(null, "[info]", "capture - " + text);
	}

	/** The end of a capture that didn't start: the policy's refusal or a failed output or source. */
	protected void fail(LibLoadStatus status, String reason) {
		stats.state = status.getStatus();
		log(reason);
		if (eventHandler != null)
			eventHandler.VHEvent("stream", status.getStatus(), destination);
	}

	protected boolean isStopped() {
		synchronized (stopLock) {
			return stopped;
		}
	}

	@Override
	public void run() {
		parseConfig(config);
		SharedObjectCode settings = streamer.settings;

		// The licence decides before any source or output opens.
		LicensePolicy policy = LicenseManager.getInstance().getPolicy();
		int flags = policy.getStreamPermission(config);
		if (flags == Permission.nopermission.getValue()) {
			fail(LibLoadStatus.NoPermission, "refused by the licence policy");
			return;
		}
		synchronized (settings) {
			settings.flags = flags;
			settings.watermarks = policy.getWatermarks(config);
			if (videoSource != null)
				settings.sourceName = videoSource;
			if (videoCodec != null)
				settings.baseParams = filterParams(videoCodec);
			if (audioSource.indexOf("://") < 0) {
				settings.audioSource = audioSource;
				settings.audioCodec = audioCodec;
			}
		}
		if (videoCodec != null)
			streamer.encoder = createEncoder(videoCodec);
		streamer.eventHandler = eventHandler;
		streamer.postprocSlots = videoFilters.toArray(new PostprocSlot[0]);
		streamer.audioFilters = audioFilters.toArray(new FilterSlot[0]);
		streamer.outputStream = this;

		long result = openOutput();
		if (result == RECORD_REFUSED) {
			fail(LibLoadStatus.NoPermission, "recording refused by the licence policy");
		} else if (result < 0) {
			fail(LibLoadStatus.Error, String.format("output %s not opened (%d)", destination, result));
		} else if (!isStopped()) {
			if (audioSource.indexOf("://") >= 0) {
				relay = new RtmpClient();
				relay.setListener(streamer);
				relay.open(audioSource);
			}
			result = streamer.startCapture();
			if (result < 0) {
				fail(LibLoadStatus.Error, String.format("source %s not opened (%d)", settings.sourceName, result));
			} else {
				stats.state = "running";
				while (!isStopped()) {
					runRemoteCommands();
					updateStats();
					synchronized (stopLock) {
						try {
							stopLock.wait(100);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}

		streamer.shutdown();
		if (relay != null)
			relay.reset();
		closeOutput();
		updateStats();
		if (stats.state.equals("running"))
			stats.state = "stopped";
	}

	/**
	 * rtmp[t|s]://host/app+NAME publishes, waiting for the server's answer; rtmp://server:PORT/...
	 * serves players on PORT; a destination without "://" is an FLV file, if the policy lets it
	 * record.
	 */
	protected long openOutput() {
		if (destination.indexOf("://") < 0) {
			if (LicenseManager.getInstance().getPolicy().getRecordPermission(config, destination) == Permission.nopermission.getValue())
				return RECORD_REFUSED;
			recorder = new FlvRecorder();
			recorder.setPath(destination);
			streamer.recorder = recorder;
			return RtmpClient.STATUS_OK;
		}
		long result;
		if ((destination.indexOf("://server/") > 0) || (destination.indexOf("://server:") > 0)) {
			MiniCaptureSession server = streamer.serverOutput;
			server.setEventHandler(eventHandler);
			server.setListener(this);
			output = server;
			result = server.openStream(destination);
		} else {
			RtmpPublisher publisher = streamer.rtmpOutput;
			publisher.setEventHandler(eventHandler);
			publisher.setControlListener(this);
			output = publisher;
			result = publisher.connect2(destination);
			while ((result >= 0) && publisher.isAlive() && !publisher.isPublished() && !isStopped()) {
				synchronized (stopLock) {
					try {
						stopLock.wait(50);
					} catch (InterruptedException e) {
					}
				}
			}
			if ((result >= 0) && !publisher.isPublished() && !isStopped())
				result = RtmpClient.ERROR_BAD_CHANNEL;
		}
		if (result >= 0)
			dispatcher.setHandler(output);
		return result;
	}

	protected void closeOutput() {
		dispatcher.setHandler(null);
		if (output == streamer.rtmpOutput)
			streamer.rtmpOutput.stopPublishing();
		else if (output == streamer.serverOutput)
			streamer.serverOutput.stopStream();
		if (recorder != null)
			recorder.close();
	}

	protected void updateStats() {
		SharedObjectCode settings = streamer.settings;
		synchronized (settings) {
			String source = settings.sourceName;
			stats.source = source;
			stats.type = source.split("[:&]", 2)[0];
			stats.left = settings.screenRegion.x;
			stats.top = settings.screenRegion.y;
			stats.width = settings.outputSize.width;
			stats.height = settings.outputSize.height;
			stats.framesCaptured = settings.framesSent + settings.framesSkipped;
			stats.framesEncoded = settings.framesSent;
		}
	}

	/**
	 * Ends the capture and waits for its thread: sources first, then the output.
	 */
	public void stopCapture() {
		synchronized (stopLock) {
			stopped = true;
			stopLock.notifyAll();
		}
		try {
			join();
		} catch (InterruptedException e) {
		}
	}

	// FrameOutput: the sources' tags go to the output through the dispatcher.

	public long write(CVHAMF tag) {
		boolean delivered = dispatcher.dispatch(tag) || (recorder != null);
		if (delivered && ((tag.m_bType == 8) || (tag.m_bType == 9))) {
			synchronized (stats) {
				stats.framesSent++;
			}
		}
		return RtmpClient.STATUS_OK;
	}

	public long getStreamId() {
		return (output != null) ? output.getStreamId() : 0;
	}

	public void setEventHandler(IVHEventHandler handler) {
		eventHandler = handler;
	}

	public String getTypeName() {
		return (output != null) ? output.getTypeName() : "file";
	}

	@Override
	public long getLastTimestamp() {
		return (output != null) ? output.getLastTimestamp() : -1;
	}

	@Override
	public boolean needsKeyframe() {
		return (output != null) && output.needsKeyframe();
	}

	// Commands from CommandProcessor.

	/**
	 * Video pauses the video frames and the relayed audio; audio drops the captured and the
	 * relayed audio. A file output skips the time while both are paused.
	 */
	public void pause(boolean video, boolean audio) {
		synchronized (streamer.settings) {
			streamer.settings.suspended = video;
			streamer.settings.hidden = audio;
			streamer.settings.audioMuted = audio;
		}
		if (recorder != null)
			recorder.setPaused(video && audio);
	}

	/**
	 * Cuts the file output back: the next tags are written at ms from the end (delta) or at ms
	 * (absolute); with cut set the tags after that point are dropped now. Outputs that are not a
	 * file have nothing to redo.
	 */
	public void redo(int ms, boolean delta, boolean cut) {
		if (recorder != null)
			recorder.seekTo(ms, delta, cut);
	}

	/** A muted microphone sends silence. */
	public void setMute(boolean mute) {
		synchronized (streamer.settings) {
			streamer.settings.micMuted = mute;
		}
	}

	public void setAudio(int device) {
		synchronized (streamer.settings) {
			streamer.settings.audioDevice = device;
		}
	}

	public void setArea(int x, int y, int w, int h) {
		synchronized (streamer.settings) {
			streamer.settings.screenRegion.setBounds(x, y, w, h);
		}
	}

	public void moveArea(int x, int y) {
		synchronized (streamer.settings) {
			streamer.settings.screenRegion.setLocation(x, y);
		}
	}

	/**
	 * A live source change, if the policy allows the stream with it: the capture loop picks it up.
	 */
	public void updateVideoSource(String source) {
		if (permits("\\vsrc:" + source)) {
			synchronized (streamer.settings) {
				streamer.settings.sourceName = source;
			}
		}
	}

	/**
	 * Encoder options added to those of the vid item, if the policy allows the stream with them.
	 */
	public void updateVideoEncoderConfig(String params) {
		if (permits("\\vid:" + params)) {
			synchronized (streamer.settings) {
				streamer.settings.extraParams = params;
				streamer.settings.paramsChanged = true;
			}
		}
	}

	protected boolean permits(String item) {
		if (LicenseManager.getInstance().getPolicy().getStreamPermission(config + item) != Permission.nopermission.getValue())
			return true;
		if (eventHandler != null)
			eventHandler.VHEvent("stream", LibLoadStatus.NoPermission.getStatus(), destination);
		return false;
	}

	/**
	 * "NAME&params" sets the params of the config's NAME filter and switches it on; "NAME" alone
	 * switches it off. The sources take the change at their next frame.
	 */
	public void updatePostProcVideo(String spec) {
		boolean found = false;
		synchronized (streamer.settings) {
			for (PostprocSlot slot : videoFilters) {
				if (slot.filterName.equals(filterName(spec))) {
					slot.value = filterParams(spec);
					slot.enabled = (spec.indexOf('&') >= 0) ? 1 : 0;
					found = true;
				}
			}
		}
		if (!found)
			log("no video filter for " + spec);
	}

	public void updatePostProcAudio(String spec) {
		boolean found = false;
		synchronized (streamer.settings) {
			for (FilterSlot slot : audioFilters) {
				if (slot.filterName.equals(filterName(spec))) {
					slot.pendingParam = filterParams(spec);
					slot.pendingEnabled = (spec.indexOf('&') >= 0) ? 1 : 0;
					found = true;
				}
			}
		}
		if (!found)
			log("no audio filter for " + spec);
	}

	/**
	 * insert_custommeta: csv holds "name=value" items, kept as AMF strings; a later item replaces
	 * the field of its name, and deleteFirst drops the fields given before. The whole set goes out
	 * as ScreenStreamer sends onMetaData: a script tag "type" {fields} on the output and into the
	 * recording, at the capture's time.
	 */
	public void insertCustomMeta(String type, boolean deleteFirst, String csv) {
		if (deleteFirst)
			customMeta.m_array.clear();
		for (String item : csv.split(",")) {
			int eq = item.indexOf('=');
			if (eq > 0)
				streamer.replaceMetaEntry(customMeta, new CVHAMFData(item.substring(eq + 1), item.substring(0, eq)));
		}
		CVHAMFInvoke invoke = new CVHAMFInvoke();
		invoke.m_array.add(new CVHAMFData(type));
		invoke.m_array.add(new CVHAMFData(customMeta));
		long start;
		synchronized (streamer.syncState) {
			start = streamer.syncState.clockStarted ? streamer.syncState.startTime : System.currentTimeMillis();
		}
		CVHAMF tag = new CVHAMF();
		tag.m_bType = 18;
		tag.m_lNo = 4;
		tag.m_dwTimestamp = System.currentTimeMillis() - start;
		tag.m_data = invoke.storeData();
		if (recorder != null)
			recorder.recordTag(tag, start);
		write(tag);
	}

	// Remote control: input events as "TYPE,x,y[,value[,key]]" (value: mouse button, wheel
	// amount or key code), from the publisher's remotectrl invokes or from the page.

	/**
	 * 0 off, 1 not secured, 2 secured (events from the server carry the key of their kind). Only a
	 * stream whose licence has the remotecontrol flag takes remote events.
	 */
	public void setRemoteControl(int type) {
		boolean licensed = (streamer.settings.flags & Permission.remotecontrol.getValue()) != 0;
		remoteControl = licensed ? type : 0;
		streamer.rtmpOutput.remoteCtrlEnabled = (remoteControl != 0);
	}

	/** A new key for mouse (0) or keyboard (1) events in secured mode. */
	public String generateKey(int type) {
		byte[] b = new byte[8];
		new SecureRandom().nextBytes(b);
		StringBuilder key = new StringBuilder();
		for (byte x : b)
			key.append(String.format("%02x", x));
		remoteKeys[(type == 1) ? 1 : 0] = key.toString();
		return key.toString();
	}

	/** Queued and run by the capture thread. */
	public void sendRemoteCmd(String command) {
		synchronized (remoteCommands) {
			remoteCommands.add(command);
		}
	}

	protected void runRemoteCommands() {
		while (true) {
			String command;
			synchronized (remoteCommands) {
				command = remoteCommands.poll();
			}
			if (command == null)
				return;
			sendRemoteCmdRealtime(command, false);
		}
	}

	public void onRemoteCommand(String event) {
		sendRemoteCmdRealtime(event, remoteControl == 2);
	}

	/**
	 * Runs an input event now. The video filters may refuse it (validate_event); a secured one
	 * must carry the key of its kind.
	 */
	public void sendRemoteCmdRealtime(String command, boolean secured) {
		if (remoteControl == 0)
			return;
		try {
			String[] f = command.split(",");
			InputEvent event = new InputEvent(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]));
			int value = (f.length > 3) ? Integer.parseInt(f[3]) : 1;
			if (secured) {
				String key = remoteKeys[event.type.startsWith("keybd") ? 1 : 0];
				if ((key == null) || (f.length < 5) || !key.equals(f[4]))
					return;
			}
			synchronized (streamer.settings) {
				for (PostprocSlot slot : videoFilters)
					if ((slot.filter != null) && (slot.enabled == 1) && !slot.filter.validate_event(event, slot.value))
						return;
			}
			Robot robot = new Robot();
			if (event.type.startsWith("mouse"))
				robot.mouseMove(event.x, event.y);
			if (event.type.equals("mousePress"))
				robot.mousePress(java.awt.event.InputEvent.getMaskForButton(value));
			else if (event.type.equals("mouseRelease"))
				robot.mouseRelease(java.awt.event.InputEvent.getMaskForButton(value));
			else if (event.type.equals("mouseWheel"))
				robot.mouseWheel(value);
			else if (event.type.equals("keybdPress"))
				robot.keyPress(value);
			else if (event.type.equals("keybdRelease"))
				robot.keyRelease(value);
		} catch (Exception e) {
			log("remote command ignored: " + command + " (" + e + ")");
		}
	}
}

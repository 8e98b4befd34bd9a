package com.zenlelin.toolkit;

import com.zenlelin.nativelibs.LibLoadStatus;
import com.zenlelin.nativelibs.LoadRequest;
import com.zenlelin.nativelibs.NativeLibLoader;
import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.toolkit.engine.LocalUrlChecker;
import com.zenlelin.toolkit.license.LicenseManager;
import com.zenlelin.toolkit.util.Base64;
import com.zenlelin.toolkit.util.CVHCameraSource;
import com.zenlelin.toolkit.util.GameCaptureLoader;
import com.zenlelin.toolkit.util.IVHEventHandler;
import com.zenlelin.toolkit.util.KeyboardHookListener;
import com.zenlelin.toolkit.util.NativeApi;
import com.zenlelin.toolkit.util.PortUtil;
import com.zenlelin.toolkit.util.WindowIconExtractor;
import com.zenlelin.toolkit.util.XMLTools;
import com.zenlelin.toolkit.util.NativeApi.Window;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JDialog;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Public entry point of the toolkit. Most calls only queue a command for the CommandProcessor
 * worker and return at once; capture_GenerateKey is the only call that waits for the worker's
 * result. Events from this object and from the worker pass through VHEvent.
 */
public class CToolkitImpl implements IVHEventHandler, KeyboardHookListener {

	protected JDialog dialog = null;

	public String targetName = null;
	
	private Integer eventEnabled = 1;
	private Integer audioDeviceIndex = -1;
	
	protected IVHEventHandler eventHandler = null;

	public String customAuth = null;
	public Object captureContext = null;

	/**
	 * While set_EventRecord is on, System.out writes into eventRecordBuffer and the previous
	 * stream waits in savedStdout; the worker changes both under eventRecordLock.
	 */
	public ByteArrayOutputStream eventRecordBuffer = null;
	public PrintStream savedStdout = null;
	public final Object eventRecordLock = new Object();

	/**
	 * The startup event is sent before any other step, so the handler receives it even when the
	 * constructor returns early.
	 */
	public CToolkitImpl(IVHEventHandler p_eventHandler) {
		
		eventHandler = p_eventHandler;

		if (eventHandler != null) {
			
			eventHandler.VHEvent("startup", "date", LicenseManager.getInstance().getStartTimestamp());
			
		}
		
		if (RtmpClient.pageUrl == null) {
			
			// On any thread not named "main" the constructor stops here, so no dialog is created
			// and the worker is never started.
			if (Thread.currentThread().getName().compareTo("main") != 0) {
				
				return;
				
			}

			String caller = null;

			StackTraceElement [] traces = Thread.currentThread().getStackTrace();

			if ((traces != null) && (traces.length > 0)) {
				
				try {

					// The last stack element is the outermost frame, which is the class that
					// started this thread. The page URL is its code source location with the class
					// name appended and no separator, e.g. "file:/app/tool.jar" + "a.b.Main" gives
					// "file:/app/tool.jara.b.Main".
					caller = traces[traces.length - 1].getClassName();
					RtmpClient.pageUrl = Class.forName(caller).getProtectionDomain().getCodeSource().getLocation().toString() + caller;
					
				} catch (Exception e) {
					
					// If the lookup throws, for example on a null code source, the constructor
					// returns without a dialog or worker.
					e.printStackTrace();
					return;
					
				}

			}

		}
		
		VHEvent(null, "[info]", "DB: " + RtmpClient.pageUrl);
		VHEvent(null, "[info]", "CB: " + RtmpClient.swfUrl);

		// The dialog is shown and hidden once right away, so its native peer exists before
		// DialogThread uses it.
		dialog = new JDialog();
		dialog.setAlwaysOnTop(true);
		dialog.setUndecorated(true);
		dialog.setLayout(null);

		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		dialog.setVisible(false);
		
		// The worker reports through this instance, so its events also obey the set_EventEnable
		// switch.
		worker.eventHandler = this;
		worker.start();

	}

	@Override
	protected void finalize() throws Throwable {
		
		// destroy clears worker, so if it already ran, this second call does not queue exit or
		// join again.
		destroy();
		
		super.finalize();
		
	}

	/**
	 * Each native lookup runs inside doPrivileged, so it uses this code's own permissions rather
	 * than those of its callers.
	 */
	public String get_applicationicon(final String window) {
		return AccessController.doPrivileged(new ApplicationIconAction(this, window));
	}

	/**
	 * The icon of the window's program as a base64 PNG scaled to width x height; empty where the
	 * platform gives none.
	 */
	public String get_applicationicon(final String window, final int width, final int height) {
		byte[] png = WindowIconExtractor.getWindowIcon(new Window(Long.parseLong(window)), width, height);
		return (png == null) ? "" : Base64.encodeToString(png, false);
	}

	public String get_cameraslist() {
		return (String) AccessController.doPrivileged(new CamerasListAction(this));
	}

	public String get_gameslist() {
		return (String) AccessController.doPrivileged(new GamesListAction(this));
	}

	/**
	 * The cameras of get_cameraslist as "id,name" entries joined by "|", the form of the microphone
	 * and speaker lists; empty when the list is empty or does not parse.
	 */
	public String get_cameraslist2() {

		String result = "";
		Document doc = XMLTools.getDocumentFromXML(get_cameraslist());

		if (doc != null) {

			NodeList cameras = doc.getDocumentElement().getChildNodes();

			for (int i = 0; i < cameras.getLength(); i++) {

				if (cameras.item(i).getNodeName().compareTo("camera") == 0) {

					result += (result.length() > 0 ? "|" : "") + XMLTools.getNamedAttributeDefault(cameras.item(i), "id", "")
							+ "," + XMLTools.getNamedAttributeDefault(cameras.item(i), "name", "");

				}

			}

		}

		return result;

	}

	/**
	 * Loads the game-capture library on GameCaptureLoader's first use (the licence policy's
	 * "GameSource" check decides) and reports its status as set_libspath does for "game".
	 */
	public void initGameSource() {

		new GameCaptureLoader();
		VHEvent("loadlibs", GameCaptureLoader.loadStatus.getStatus(), "game");

	}

	public void set_gamesexception(String list)  {

		GameCaptureLoader.customCommand("WindowsSetImageNameExceptionList", list);

	}
	
	public void set_libspath(String path) {
		
		// By default both the camera and h264 libraries are loaded.
		set_libspath(path, "camera,h264");
		
	}
	
	public void set_libspath(String path, String flags) {
		
		// The libraries are loaded on the worker thread, so they are not yet available when this
		// call returns.
		worker.enqueue(Command.loadlibs, path, flags);
		
	}

	public void set_license(String license) {
		
		worker.enqueue(Command.license, license, "");
		
	}

	public void start_streaming(String id, String args) {
		
		worker.enqueue(Command.capture_start, id, args);
		
	}

	public void stop_streaming(String id) {
		
		worker.enqueue(Command.capture_stop, id, "");
		
	}

	public void pause_streaming(String id, String args) {
		worker.enqueue(Command.capture_pause, id, args);
	}
	
	public void redo_streaming(String id, String args) {
		worker.enqueue(Command.capture_redo, id, args);
	}
	
	public void mute_streaming(String id, String args) {
		worker.enqueue(Command.capture_mute, id, args);
	}

	public void update_postproc_video(String id, String args) {
		
		worker.enqueue(Command.capture_updatepostprocvideo, id, args);
		
	}
	
	public void update_postproc_audio(String id, String args) {
		
		worker.enqueue(Command.capture_updatepostprocaudio, id, args);
		
	}

	public void move_area(String id, String args) {
		
		worker.enqueue(Command.capture_movearea, id, args);
		
	}

	public void capture_setRemoteControl(String id, String args) {
		
		worker.enqueue(Command.capture_setRemoteControl, id, args);
		
	}

	public String capture_GenerateKey(String id, String args) {

		// Blocks until the worker notifies rs. After an interruption, whatever rs.result holds at
		// that moment is returned.
		OptionEntry rs = worker.enqueue(Command.capture_GenerateKey, id, args);

		try {

			synchronized (rs) {
				rs.wait();
			}

		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		return rs.result;
		
	}

	public void capture_SendRemoteCmd(String id, String args) {
		
		worker.enqueue(Command.capture_SendRemoteCmd, id, args);
		
	}

	public void capture_UpdateVideoSource(String id, String args) {
		
		worker.enqueue(Command.capture_UpdateVideoSource, id, args);
		
	}

	public void capture_UpdateVideoEncoderConfig(String id, String args) {
		
		worker.enqueue(Command.capture_UpdateVideoEncoderConfig, id, args);
		
	}

	/**
	 * Puts the page's metadata into the capture's stream: type names the script tag, csv holds its
	 * "name=value" fields, and deleteFirst "1" drops the fields given before. The three travel to
	 * the worker as one argument, one line each.
	 */
	public void insert_custommeta(String id, String type, String deleteFirst, String csv) {

		worker.enqueue(Command.capture_insertcustommeta, id, type + "\n" + deleteFirst + "\n" + csv);

	}

	/**
	 * The answers come back as events: "stream list" with every capture, "framestats" with one
	 * capture's counters.
	 */
	public void list_streaming() {
		
		worker.enqueue(Command.capture_list, "", "");
		
	}

	public void get_framestats(String id) {
		
		worker.enqueue(Command.get_framestats, id, "");
		
	}

	public static String get_desktoprect() {

		// Only the primary screen is reported. x and y are always 0 because Rectangle(Dimension)
		// starts at the origin.
		Rectangle rect = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		return String.format("%d,%d,%d,%d", rect.x, rect.y, rect.width, rect.height);

	}

	/**
	 * Returns one "x,y,width,height,deviceId" entry per distinct bounds, joined by "|". When
	 * several configurations share the same bounds, only the first is kept.
	 */
	public static String get_desktoprect2() {

		ArrayList<Rectangle> rectList;
		int i, j;
		String s;
		
		rectList = new ArrayList<Rectangle>();
		s = "";
		
		GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
	
		for (i = 0; i < devices.length; i++) {

			GraphicsConfiguration configs[] = devices[i].getConfigurations();
			
			for (j = 0; j < configs.length; j++) {
			
				Rectangle rect = configs[j].getBounds();
				
				if (!rectList.contains(rect)) {
					
					rectList.add(rect);
					
					if (s.length() > 0) {
						
						s += "|";
						
					}
					
					s += String.format("%d,%d,%d,%d,%s", rect.x, rect.y, rect.width, rect.height, configs[j].getDevice().getIDstring());
					
				}
				
			}

		}

		return s;

	}

	public static String get_fulldesktoprect() {

		// left and top start at 0, so they can only become zero or negative. The reported box
		// therefore always contains the origin.
		int left = 0, right = 0, top = 0, bottom = 0;
		int cWidth, cHeight;

		GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
	
		for (int j = 0; j < devices.length; j++) {

			GraphicsConfiguration configs[] = devices[j].getConfigurations();
			
			for (int i = 0; i < configs.length; i++) {
			
				Rectangle monitorBounds = configs[i].getBounds();

				if (monitorBounds.y < top) {

					top = monitorBounds.y;

				}

				if (monitorBounds.x < left) {

					left = monitorBounds.x;

				}

				if ((monitorBounds.y + monitorBounds.height) > bottom) {

					bottom = monitorBounds.y + monitorBounds.height;

				}

				if ((monitorBounds.x + monitorBounds.width) > right) {

					right = monitorBounds.x + monitorBounds.width;

				}

			}

		}

		// Because top and left are at most 0, these sums equal bottom - top and right - left.
		// Example: monitors at (-1280,0,1280,1024) and (0,0,1920,1080) give "-1280,0,3200,1080".
		cHeight = Math.abs(top) + bottom;
		cWidth = Math.abs(left) + right;

		return String.format("%d,%d,%d,%d", left, top, cWidth, cHeight);

	}

	/**
	 * Lists only mixers that offer a capture line, as "index,name" entries joined by "|". The
	 * index is the mixer's position in AudioSystem.getMixerInfo(), which is the value
	 * set_audiodevice expects. If an exception occurs, the entries built so far are returned.
	 */
	public static String get_audiodevices() {

		String result = "";

		try {

			Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();

			for (int i = 0; i < mixerInfos.length; i++) {

				Mixer mixer = AudioSystem.getMixer(mixerInfos[i]);
				Line.Info lineInfos[] = mixer.getTargetLineInfo();
				boolean found = false;

				for (int j = 0; j < lineInfos.length; j++) {

					// Matches the text of Line.Info, which includes "interface TargetDataLine" for
					// capture lines.
					if (lineInfos[j].toString().contains("interface TargetDataLine")) {
						found = true;
						break;
					}

				}

				if (found) {

					if (result.length() > 0) {

						result += "|";

					}

					result += i + "," + mixerInfos[i].getName();

				}

			}

		} catch (Exception e) {

			e.printStackTrace();

		}

		return result;

	}

	/**
	 * The mixers with a capture line (microphones) or a playback line (speakers), as "index,name"
	 * entries joined by "|"; the index is the mixer's position in AudioSystem.getMixerInfo(), as in
	 * get_audiodevices.
	 */
	public String get_microphonelist() {

		return mixerList(new Line.Info(TargetDataLine.class));

	}

	public String get_speakerlist() {

		return mixerList(new Line.Info(SourceDataLine.class));

	}

	protected static String mixerList(Line.Info line) {

		String result = "";
		Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();

		for (int i = 0; i < mixerInfos.length; i++) {

			if (AudioSystem.getMixer(mixerInfos[i]).isLineSupported(line)) {

				result += (result.length() > 0 ? "|" : "") + i + "," + mixerInfos[i].getName();

			}

		}

		return result;

	}

	public String get_mousepointer() {

		return worker.getMousePosition();

	}

	public void set_EventEnable(int enable) {
		
		// A value of 0 silences VHEvent. Any other value enables it.
		synchronized (eventEnabled) {
		
			eventEnabled = enable;

		}

	}

	public void set_EventRecord(int record) {

		worker.enqueue(Command.set_eventrecord, Integer.toString(record), "");

	}

	public void EventCollect() {

		worker.enqueue(Command.event_collect, "", "");

	}

	public boolean set_audiodevice(String id, int index) {

		// A negative index leaves the stored device unchanged and still reports success.
		if (index < 0) {

			return true;

		}

		try {

			Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();

			for (int i = 0; i < mixerInfos.length; i++) {

				Mixer mixer = AudioSystem.getMixer(mixerInfos[i]);
				Line.Info lineInfos[] = mixer.getTargetLineInfo();
				boolean found = false;

				for (int j = 0; j < lineInfos.length; j++) {

					if (lineInfos[j].toString().contains("interface TargetDataLine")) {

						found = true;
						break;

					}

				}

				// The index is stored and queued exactly as given, once any mixer offers a capture
				// line. The method returns false only if no mixer offers one or the enumeration
				// throws.
				if (found) {

					audioDeviceIndex = index;
					worker.enqueue(Command.capture_setaudio, id, Integer.toString(index));

					return true;

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}

	public String get_windowlist() {

		return (String) AccessController.doPrivileged(new WindowListAction(this));

	}

	public String get_visiblewindowlist() {

		return (String) AccessController.doPrivileged(new VisibleWindowListAction(this));

	}

	public Window[] get_windowarray() {

		return AccessController.doPrivileged(new WindowArrayAction(this));

	}

	public Window[] get_visiblewindowarray() {

		return (Window[]) AccessController.doPrivileged(new VisibleWindowArrayAction(this));

	}

	public String get_audiodevice() {

		// "Default" is returned until a device is set. "Error" is returned if the stored index no
		// longer fits the current mixer list.
		if (audioDeviceIndex < 0) {

			return "Default";

		}

		try {
			
			Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
			return audioDeviceIndex + "," + mixerInfos[audioDeviceIndex].getName();

		} catch (Exception e) {

			return "Error";

		}

	}

	public void rtsp_add_source(String filename) {

		rtsp_add_source(filename, "");

	}

	public void rtsp_add_source(String filename, String args) {

		worker.enqueue(Command.rtsp_add_source, filename, args);

	}

	public void rtsp_remove_source(String id) {

		worker.enqueue(Command.rtsp_remove_source, id, "");

	}

	public void rtsp_add_target(String id, String args) {

		worker.enqueue(Command.rtsp_add_target, id, args);

	}

	public void rtsp_remove_target(String id, String args) {

		worker.enqueue(Command.rtsp_remove_target, id, args);

	}

	public void delaygateway_add(String id, String args) {

		worker.enqueue(Command.delaygateway_start, id, args);

	}

	public void delaygateway_remove(String id) {

		worker.enqueue(Command.delaygateway_stop, id, "");

	}

	public void delaygateway_remove() {

		worker.enqueue(Command.delaygateway_stopAll, "", "");

	}

	public void delaygateway_setflashver(String id, String args) {

		worker.enqueue(Command.delaygateway_setflashver, id, args);

	}

	public void delaygateway_setswfurl(String id, String args) {

		worker.enqueue(Command.delaygateway_setswfurl, id, args);

	}

	public void delaygateway_getframessent(String id) {

		worker.enqueue(Command.delaygateway_getframessent, id, "");

	}

	public void show_dialog(String title, String message) {

		while (dialog == null) {
			;
		}

		// Every call starts a separate DialogThread, and all of them share the one dialog.
		new DialogThread(this, title, message, dialog).start();

	}

	public void copy_clipboard(String arg) {

		worker.enqueue(Command.copyclipboard, arg, "");

	}

	public void connectUtilServer(String id, String args) {

		worker.enqueue(Command.connectUtilServer, id, args);

	}
	
	public void disconnectUtilServer() {
		
		worker.enqueue(Command.disconnectUtilServer, "", "");
		
	}

	/**
	 * Events are forwarded only while enabled. Without a handler they go to stdout, using the
	 * short form when op is null.
	 */
	public void VHEvent(String op, String code, String desc) {

		synchronized (eventEnabled) {
		
			if (eventEnabled != 0) {
				
				if (eventHandler != null) {
		
					eventHandler.VHEvent(op, code, desc);
		
				} else {
		
					if (op == null) {
		
						System.out.println(String.format("%s %s", code, desc));
		
					} else {
		
						System.out.println(String.format("event - op: %s, code: %s, desc: %s", op, code, desc));
		
					}
		
				}
	
			}

		}

	}

	public void destroy() {
		
		// Queuing exit and then joining ensures the worker has stopped before the native libraries
		// below are uninitialized.
		if (worker != null) {
			
			worker.enqueue(Command.exit, "", "");
			
			try {
			
				worker.join();
			
			} catch (InterruptedException e) {
				
				e.printStackTrace();
				
			}
			
			worker.eventHandler = null;
			worker = null;
			
		}
		
		if (dialog != null) {

			dialog.dispose();

		}
		
		// The camera library is released only after a successful init. Game capture is released
		// whenever a load was attempted.
		if (NativeLibLoader.initialized) {

			CVHCameraSource.Uninitialize();

		}

		if (NativeLibLoader.downloading) {
			
			GameCaptureLoader.uninitialize();

		}
		
	}

	public void set_DragFullWindows(boolean drag) {

		AccessController.doPrivileged(new DragFullWindowsSetAction(this, drag));

	}

	public boolean get_DragFullWindows() {

		return AccessController.doPrivileged(new DragFullWindowsAction(this));

	}

	public String get_ForegroundWindow() {

		return AccessController.doPrivileged(new ForegroundWindowAction(this));

	}

	public String get_SystemAssessment() {

		return (String) AccessController.doPrivileged(new SystemAssessmentAction(this));

	}

	public NativeApi.INativeApiCpuLoad get_CpuLoadCtx() {

		return AccessController.doPrivileged(new CpuLoadAction(this));

	}

	public String test_connection(String url) {

		return (String) AccessController.doPrivileged(new ConnectionProbe(this, url));

	}

	public boolean checkPort(int port) {

		return PortUtil.isPortFree(port);

	}

	public int getFreePort() {

		return PortUtil.findFreePort();

	}

	public boolean IsLocalAddress(String url) {

		return LocalUrlChecker.isLocalUrl(url);

	}

	/**
	 * Proxy settings are static fields of the RTMP client and hold for every later connection.
	 */
	public void use_proxy(boolean yes) {

		RtmpClient.directConnectDisabled = yes;

	}

	public void set_proxy(String host, int port, int type) {

		RtmpClient.proxyHost = host;
		RtmpClient.proxyPort = port;
		RtmpClient.proxyType = type;

	}

	public void set_proxy_auth(String user, String pass) {

		RtmpClient.proxyUser = user;
		RtmpClient.proxyPassword = pass;

	}

	/**
	 * Registers this object with the native API's global keyboard hook, privileged as
	 * AddMouseListenerAction does; each key event then reaches the handler as a "keybd" event.
	 */
	public void addGlobalKeybdListener() {

		keybdHook(true);

	}

	public void removeGlobalKeybdListener() {

		keybdHook(false);

	}

	protected void keybdHook(final boolean add) {

		AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
			// Failures are swallowed, as AddMouseListenerAction does.
			try {
				if (add) {
					NativeApi.getNativeApi().addGlobalKeybdListener(this);
				} else {
					NativeApi.getNativeApi().removeGlobalKeybdListener(this);
				}
			} catch (final Exception e) {
			}
			return null;
		});

	}

	/**
	 * One event a key change: the event type as code, "scanCode,virtualKey,timestamp" as desc.
	 */
	public void globalKeybdEvent(int type, int scanCode, int virtualKey, int timestamp) {

		VHEvent("keybd", Integer.toString(type), scanCode + "," + virtualKey + "," + timestamp);

	}

	/**
	 * The broadcaster is an outside native package (library "jbroadcaster.zip", licence API
	 * "Broadcaster") with no binding in any part of the program. Each call asks for the library as
	 * the other native parts do; the licence policy refuses it, and the call ends there with a
	 * "broadcaster" event that names the status and the call.
	 */
	protected void requestBroadcaster(String call) {

		LibLoadStatus status = NativeLibLoader.loadLibrary(new LoadRequest("jbroadcaster.zip", "Broadcaster"));
		VHEvent("broadcaster", status.getStatus(), call);

	}

	public void startBroadcaster() {
		requestBroadcaster("startBroadcaster");
	}

	public void stopBroadcaster() {
		requestBroadcaster("stopBroadcaster");
	}

	public void showBroadcaster(boolean show) {
		requestBroadcaster("showBroadcaster");
	}

	public void resizeBroadcaster(String rect) {
		requestBroadcaster("resizeBroadcaster");
	}

	public String getProperty(String name) {
		requestBroadcaster("getProperty");
		return "";
	}

	public void setProperty(String name, String value) {
		requestBroadcaster("setProperty");
	}

	public void CallFunc(String funcName, String jsonArgs) {
		requestBroadcaster("CallFunc");
	}

	/**
	 * Field initializers run before the constructor body, so worker exists even when the
	 * constructor returns early. In that case it is never started.
	 */
	CommandProcessor worker = new CommandProcessor(this);

}

/*
 * Hosts the toolkit either as an invisible applet or as an app launched through JNLP, and hands
 * most public calls to one CToolkitImpl kept in impl. The applet path runs init, which trims the
 * query strings off the static RtmpClient page and swf URLs, makes the page leave a frame from
 * another domain and builds impl around an AppletEventHandler. The JNLP path runs initialize,
 * which takes both URLs from the codebase and passes this class as the handler. Except init,
 * initialize, start, main, VHEvent, set_postproc_video and the four static desktop and audio
 * queries, every public method dereferences impl, so impl must exist first.
 */
package com.zenlelin.toolkit;

import com.zenlelin.nativelibs.NativeLibLoader;
import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.toolkit.util.GameCaptureLoader;
import com.zenlelin.toolkit.util.IVHEventHandler;
import com.zenlelin.toolkit.util.NativeApi;

import java.net.MalformedURLException;
import java.net.URL;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.JApplet;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class CToolkitStarter extends JApplet implements IVHEventHandler {

	private CToolkitImpl impl = null;
	/**
	 * Copied into impl.customAuth only when impl is built, so assigning it later has no effect on
	 * an existing impl.
	 */
	protected String m_customAuth = null;
	/**
	 * Video post-processing chain built by set_postproc_video and appended by the four-argument
	 * start_streaming when its own postproc argument is empty; an empty string means no chain.
	 */
	private String postprocFilter = "";
	private AppletEventHandler eventHandler = null;

	@Override
	public void init() {
		this.setName("ZenlelinScreenShare:Toolbar");
		this.setVisible(false);
		this.setFocusable(false);
		this.setEnabled(false);

		// Drops any query string from the page URL, so page.html?id=7 becomes page.html; swfUrl is
		// trimmed the same way. Both fields are static, so every RtmpClient reads the trimmed
		// values.
		RtmpClient.pageUrl = getDocumentBase().toString();
		int p = RtmpClient.pageUrl.indexOf("?");
		if (p > -1) {
			RtmpClient.pageUrl = RtmpClient.pageUrl.substring(0, p);
		}
		p = RtmpClient.swfUrl.indexOf("?");
		if (p > -1) {
			RtmpClient.swfUrl = RtmpClient.swfUrl.substring(0, p);
		}

		// When the hosting page is framed by a page from another domain, this script makes the top
		// window load the hosting page itself.
		String js = "if (self.document.domain != top.document.domain) top.location = document.location;";
		try {
			JSObject.getWindow(this).eval(js);
		} catch (JSException je) {
			// If calling into the page through JSObject fails, the same script runs by navigating
			// to a javascript: URL instead; both failures are only printed.
			try {
				this.getAppletContext().showDocument(new URL("javascript:" + js));
			} catch (MalformedURLException ee) {
				ee.printStackTrace();
			}
			je.printStackTrace();
		}

		// eventHandler must exist before impl, which is built around it. Only init sets it;
		// initialize hands impl this instead, and VHEvent then prints the events.
		eventHandler = new AppletEventHandler(this);
		impl = new CToolkitImpl(eventHandler);
		
		impl.customAuth = m_customAuth;
	}
	
	public void initialize() {
		// A null impl means init never ran, which is the JNLP or app path; the URLs start empty
		// and only take the codebase when it contains "://", and an unavailable BasicService
		// leaves them empty.
		if (impl == null) {
			RtmpClient.pageUrl = "";
			RtmpClient.swfUrl = "";
			BasicService basicService = null;
			try {
				basicService = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
				String base = basicService.getCodeBase().toString();
				if (base.contains("://")) {
					RtmpClient.pageUrl = base;
					RtmpClient.swfUrl = base;
				}
			} catch (UnavailableServiceException e) {
			}
			impl = new CToolkitImpl(this);
			impl.customAuth = m_customAuth;
		} else {
			// When impl already exists, from init or an earlier call, nothing is rebuilt;
			// impl.delaygateway_remove is called with no arguments instead.
			impl.delaygateway_remove();
		}
	}

	@Override
	public void destroy() {
		// Needs a live impl; afterwards, calls that use impl need initialize to create a new one
		// first.
		impl.destroy();
		impl = null;
	}

	@Override
	public void stop() {
		// A pending native library download is cut short by uninitializing game capture and
		// clearing the static flag.
		if (NativeLibLoader.downloading) {
			GameCaptureLoader.uninitialize();
			NativeLibLoader.downloading = false;
		}

		removeGlobalKeybdListener();
		stopBroadcaster();
		
		System.out.println("stop");
	}

	@Override
	public void start() {
	}
	
	public void set_postproc_video(String filter) {
		try {
			// Input is a "|"-separated list of name,params pairs, split at the first comma only,
			// so params may contain commas: "sharpen,3|blur,1" becomes
			// \\vproc:sharpen&3\\vproc:blur&1. A pair without a comma throws
			// ArrayIndexOutOfBoundsException, which lands in the catch.
			String[] filters=filter.split("\\|");
			postprocFilter = "";
			for (int i = 0; i < filters.length; i++) {
				String[] items=filters[i].split(",", 2);
				postprocFilter += "\\\\vproc:" + items[0] + "&" + items[1];
			}

			VHEvent("setfilter", "success", postprocFilter);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, a null filter included, clears the stored chain so a half-built one is
			// never used, and reports fail with the exception message.
			postprocFilter = "";
			VHEvent("setfilter", "fail", e.getMessage());
		}
	}
	
	public void start_streaming(String channelId, String quality, String src, String postproc) {
		int fps=200;
		int bitrate=400;
		int bits=4;
		int keyint=400;
		String audio="-1";
		int device=-1;
		
		// quality holds up to six comma-separated fields: fps, bitrate, bits, keyint, audio and
		// audio device. Missing or empty fields keep the defaults above, so "30,,8" sets only fps
		// and bits; a non-numeric field throws NumberFormatException to the caller.
		String[] qsplits = quality.split(",");

		if (qsplits.length > 0 && qsplits[0].length() > 0)
			fps = Integer.parseInt(qsplits[0]);
		if (qsplits.length > 1 && qsplits[1].length() > 0)
			bitrate = Integer.parseInt(qsplits[1]);
		if (qsplits.length > 2 && qsplits[2].length() > 0)
			bits = Integer.parseInt(qsplits[2]);
		if (qsplits.length > 3 && qsplits[3].length() > 0)
			keyint = Integer.parseInt(qsplits[3]);
		if (qsplits.length > 4 && qsplits[4].length() > 0)
			audio = qsplits[4];
		if (qsplits.length > 5 && qsplits[5].length() > 0)
			device = Integer.parseInt(qsplits[5]);

		// keyint never goes below 50; it only feeds the upd value below, because the vid part
		// always sends keyint:10000.
		if (keyint < 50)
			keyint = 50;

		// sources without a camera/screen prefix are treated as screen sources
		if (src.compareTo("camera") != 0 && !src.startsWith("camera:") && !src.startsWith("camera&")
				&& src.compareTo("screen") != 0 && !src.startsWith("screen:") && !src.startsWith("screen&")) {
			// For example "window1" becomes "screen:window1"; "screenshot" is prefixed too,
			// because it neither equals "screen" nor starts with "screen:" or "screen&".
			src = "screen:" + src;
		}

		String asrc = "";
		if (audio.startsWith("rtmp://")) {
			asrc += "\\asrc:" + audio;
		} else {
			int ai = Integer.parseInt(audio);

			if (ai >= 0) {
				String asrcDV = "\\asrc:dev";
				if (device >= 0) {
					// Audio use a special device
					asrcDV += String.format(":%d", device);
				}
				asrcDV += String.format("\\aud:speex&q:%d", ai);
				asrc += asrcDV;
			}
		}

		// The channel id leads the string, and the whole spec goes to impl under channel "0". bbuf
		// is -5000 for ids starting with "+" and -1 otherwise. upd is min(1500, max(fps,
		// keyint*1000/bitrate)): with the defaults, 400*1000/400 = 1000 and max(200, 1000) = 1000,
		// so upd is 1000. A bitrate of 0 throws ArithmeticException.
		String str = String.format(
				"%s\\\\vsrc:%s&frame:%d&maxlat:1000" + "\\vid:-svc2&keyint:10000&bitrate:%d&bl:3,3"
						+ "&zrate:9&bbuf:%d&bits:%d" + "&upd:%d",
				channelId, src, fps, bitrate, channelId.startsWith("+") ? -5000 : -1, bits, Math.min(1500, Math.max(fps, keyint*1000/bitrate)));

		str += asrc;

		// A non-empty postproc replaces the stored set_postproc_video chain for this call only;
		// postproc must not be null.
		str += (postproc.equals("") ? postprocFilter : postproc);

		start_streaming("0", str);
	}

	public void start_streaming(String channelId, String quality, String src) {
		// Passing "" makes the call use the chain stored by set_postproc_video.
		start_streaming(channelId, quality, src, "");
	}

	public void stop_streaming() {
		stop_streaming("0");
	}

	public void move_area(String rect) {
		move_area("0", rect);
	}

	public String get_windowlist() {
		return impl.get_windowlist();
	};

	public String get_visiblewindowlist() {
		return impl.get_visiblewindowlist();
	};

	public NativeApi.Window[] get_windowarray() {
		return impl.get_windowarray();
	};

	public NativeApi.Window[] get_visiblewindowarray() {
		return impl.get_visiblewindowarray();
	};

	public String get_cameraslist() {
		return impl.get_cameraslist();
	};

	public String get_gameslist() {
		return impl.get_gameslist();
	}
	
	public void set_gamesexception(String proclist) {
		impl.set_gamesexception(proclist);
	}
	
	public void set_libspath(String path) {
		impl.set_libspath(path);
	}
	
	public void set_libspath(String path1, String path2) {
		impl.set_libspath(path1, path2);
	}

	public void set_license(String license) {
		impl.set_license(license);
	}

	public void list_streaming() {
		impl.list_streaming();
	}

	public void start_streaming(String channelId, String quality) {
		impl.start_streaming(channelId, quality);
	}

	public void stop_streaming(String channelId) {
		impl.stop_streaming(channelId);
	}

	public void pause_streaming(String channelId, String pause) {
		impl.pause_streaming(channelId, pause);
	}

	public void mute_streaming(String channelId, String mute) {
		impl.mute_streaming(channelId, mute);
	}

	public void update_postproc_video(String tag, String action) {
		impl.update_postproc_video(tag, action);
	}

	public void update_postproc_audio(String tag, String action) {
		impl.update_postproc_audio(tag, action);
	}

	public void move_area(String channelId, String rect) {
		impl.move_area(channelId, rect);
	}

	public void insert_custommeta(String channelId, String type, String deleteFirst, String csv) {
		impl.insert_custommeta(channelId, type, deleteFirst, csv);
	}

	public void capture_setRemoteControl(String channelId, String type) {
		impl.capture_setRemoteControl(channelId, type);
	}

	public String capture_GenerateKey(String channelId, String type) {
		return impl.capture_GenerateKey(channelId, type);
	}

	public void capture_SendRemoteCmd(String channelId, String type) {
		impl.capture_SendRemoteCmd(channelId, type);
	}

	public void capture_UpdateVideoSource(String channelId, String type) {
		impl.capture_UpdateVideoSource(channelId, type);
	}

	public void capture_UpdateVideoEncoderConfig(String channelId, String type) {
		impl.capture_UpdateVideoEncoderConfig(channelId, type);
	}

	/**
	 * These four call static CToolkitImpl methods, so they work even while impl is null.
	 */
	public String get_desktoprect() {
		return CToolkitImpl.get_desktoprect();
	}

	public String get_desktoprect2() {
		return CToolkitImpl.get_desktoprect2();
	}

	public String get_fulldesktoprect() {
		return CToolkitImpl.get_fulldesktoprect();
	}

	public String get_audiodevices() {
		return CToolkitImpl.get_audiodevices();
	}

	public String get_mousepointer() {
		return impl.get_mousepointer();
	}

	public String get_applicationicon(String r) {
		return impl.get_applicationicon(r);
	}

	public String get_applicationicon(String r, int width, int height) {
		return impl.get_applicationicon(r, width, height);
	}

	public String test_connection(String uri) {
		return impl.test_connection(uri);
	}

	public void set_EventEnable(int win) {
		impl.set_EventEnable(win);
	}

	public void set_EventRecord(int record) {
		impl.set_EventRecord(record);
	}

	public void EventCollect() {
		impl.EventCollect();
	}

	public void set_DragFullWindows(boolean win) {
		impl.set_DragFullWindows(win);
	}

	public boolean get_DragFullWindows() {
		return impl.get_DragFullWindows();
	}

	public boolean set_audiodevice(String str, int rate) {
		return impl.set_audiodevice(str, rate);
	}

	public String get_audiodevice() {
		return impl.get_audiodevice();
	}

	public void rtsp_add_source(String uri) {
		impl.rtsp_add_source(uri);
	}

	public void rtsp_add_source(String uri, String rtcp) {
		impl.rtsp_add_source(uri, rtcp);
	}

	public void rtsp_remove_source(String uri) {
		impl.rtsp_remove_source(uri);
	}

	public void rtsp_add_target(String uri, String flow) {
		impl.rtsp_add_target(uri, flow);
	}

	public void rtsp_remove_target(String uri, String flow) {
		impl.rtsp_remove_target(uri, flow);
	}

	public void delaygateway_add(String uri, String delayinms) {
		impl.delaygateway_add(uri, delayinms);
	}

	public void delaygateway_remove(String uri) {
		impl.delaygateway_remove(uri);
	}

	public void delaygateway_setflashver(String uri, String flashver) {
		impl.delaygateway_setflashver(uri, flashver);
	}

	public void delaygateway_setswfurl(String uri, String swfurl) {
		impl.delaygateway_setswfurl(uri, swfurl);
	}

	public void delaygateway_getframessent(String uri) {
		impl.delaygateway_getframessent(uri);
	}

    public void show_dialog(String file, String action_cbk) {
        impl.show_dialog(file, action_cbk);
    }
    
    public void copy_clipboard(String url) {
        impl.copy_clipboard(url);
    }

	public void connectUtilServer(String uri, String id) {
		impl.connectUtilServer(uri, id);
	}

	public void disconnectUtilServer() {
		impl.disconnectUtilServer();
	}

	/**
	 * Also receives the setfilter success and fail events raised by set_postproc_video.
	 */
	public void VHEvent(String event, String target, String eventText) {
		if (eventHandler != null) {
			eventHandler.logEvent(event, target, eventText);
		} else {
			AppletEventHandler.printEvent(event, target, eventText);
		}
	}
	
	public void redo_streaming(String channelId, String quality) {
		impl.redo_streaming(channelId, quality);
	}

	public void get_framestats(String channelId) {
		impl.get_framestats(channelId);
	}
	
	public void addGlobalKeybdListener() {
		impl.addGlobalKeybdListener();
	}
	
	public void removeGlobalKeybdListener() {
		impl.removeGlobalKeybdListener();
	}
	
	public String get_ForegroundWindow() {
		return impl.get_ForegroundWindow();
	}
	
	public String get_SystemAssessment() {
		return impl.get_SystemAssessment();
	}
	
	public NativeApi.INativeApiCpuLoad get_CpuLoadCtx() {
		return impl.get_CpuLoadCtx();
	}
	
	public void startBroadcaster() {
		impl.startBroadcaster();
	}

	public String get_cameraslist2() {
		return impl.get_cameraslist2();
	}
	
	public String get_microphonelist() {
		return impl.get_microphonelist();
	}
	
	public String get_speakerlist() {
		return impl.get_speakerlist();
	}
	
	public void use_proxy(boolean yes) {
		impl.use_proxy(yes);
	}
	
	public void set_proxy(String host, int port, int type) {
		impl.set_proxy(host, port, type);
	}
	
	public void set_proxy_auth(String user, String pass) {
		impl.set_proxy_auth(user, pass);
	}
	
	public void showBroadcaster(boolean show) {
		impl.showBroadcaster(show);
	}
	
	public void resizeBroadcaster(String rect) {
		impl.resizeBroadcaster(rect);
	}
	
	public String getProperty(String name) {
		return impl.getProperty(name);
	}

	public void setProperty(String name, String value) {
		impl.setProperty(name, value);
	}
	
	public void CallFunc(String FuncName, String jsonArgs) {
		impl.CallFunc(FuncName, jsonArgs);
	}
	
	public void stopBroadcaster() {
		impl.stopBroadcaster();
	}
	
	public void initGameSource() {
		impl.initGameSource();
	}
	
	public boolean checkPort(int targetPort) {
		return impl.checkPort(targetPort);
	}
	
	public int getFreePort() {
		return impl.getFreePort();
	}
	
	public boolean IsLocalAddress(String addr) {
		return impl.IsLocalAddress(addr);
	}
	
	public static void main(String[] args) {
		// Runs as a standalone application by handing over to CToolkitApp.main; no instance of
		// this class is created here.
		CToolkitApp.main(args);
	}
}

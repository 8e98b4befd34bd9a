/*
 * Wraps a CToolkitImpl in an applet and exposes its operations as public methods, most passing
 * straight through. The toolkit is made either by init, with an AppletEventHandler bound to this
 * applet, or by initialize with no handler. destroy drops it, so every delegating call needs one
 * of the two setup methods first. Two methods do real work. set_postproc_video builds a video
 * post-processing suffix and stores it in shared state. The four-argument start_streaming turns a
 * short comma list into a full capture config string and appends that suffix.
 */
import com.zenlelin.amf.RtmpClient;
import com.zenlelin.toolkit.AppletEventHandler;
import com.zenlelin.toolkit.CToolkitImpl;
import com.zenlelin.toolkit.util.IVHEventHandler;
import com.zenlelin.toolkit.util.NativeApi.Window;

import java.awt.Graphics;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;

/**
 * Toolkit events reach VHEvent below and go back into the toolkit's own VHEvent.
 */
public class CToolkitStarter extends JApplet implements IVHEventHandler {
	/**
	 * Stays null until init or initialize runs, and becomes null again after destroy. Delegating
	 * methods do not check for null.
	 */
	private CToolkitImpl toolkit = null;
	/**
	 * Read only when the toolkit is created, so later changes do not reach an existing toolkit.
	 */
	protected String m_customAuth = null;
	/**
	 * Set by set_postproc_video and appended by start_streaming only when audsrc is empty.
	 */
	private String authParams = "";
	
	@Override
	public void init() {
		RtmpClient.pageUrl = this.getDocumentBase().toString();
		int i = RtmpClient.pageUrl.indexOf("?"); 
		if(i>-1)
			RtmpClient.pageUrl = RtmpClient.pageUrl.substring(0,i);
		i = RtmpClient.swfUrl.indexOf("?"); 
		if(i>-1)
			RtmpClient.swfUrl = RtmpClient.swfUrl.substring(0,i);
    // leave a frame that belongs to another domain
    try {
			getAppletContext().showDocument(new URL("javascript:if (self.document.domain != top.document.domain) top.location = document.location;"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// Events go through AppletEventHandler wrapped around this applet, unlike initialize,
		// which passes null.
		toolkit  = new CToolkitImpl(new AppletEventHandler(this)); 
		toolkit.customAuth = m_customAuth;
	}
	
	/**
	 * Does nothing if the toolkit already exists, so it cannot replace one made by init.
	 */
	public void initialize() {
		if(toolkit==null) {
			RtmpClient.swfUrl = "";
			RtmpClient.pageUrl = "";
			toolkit  = new CToolkitImpl(null);
			toolkit.customAuth = m_customAuth;
		}
	}
	
	/**
	 * After this call every delegating method throws until initialize makes a new toolkit.
	 */
	public void destroy() {
		toolkit.destroy();
		toolkit = null;
	}

	public void start() {
	}

	public void paint(Graphics g) {
		g.drawString("RTMP streaming", 0, 0);
	}
	
	public void set_postproc_video(String params) {
		try {
			// Entries are "name,value" pairs separated by '|'. For example, "a,b|c,d" gives
			// \\vproc:a&b\\vproc:c&d. An entry without a comma throws on pv[1]. The catch then
			// clears authParams and reports "fail" with the exception message.
			String[] arr = params.split("\\|");
			authParams = "";
			for(int i=0; i<arr.length; i++) {
				String[] pv = arr[i].split(",",2);
				authParams += "\\\\vproc:"+pv[0]+'&'+pv[1];
			}
			VHEvent("setfilter", "success", authParams);
		} catch(Exception e) {
			e.printStackTrace();
			authParams = "";
			VHEvent("setfilter", "fail", e.getMessage());
		}
	}
	
	/**
	 * params is "fps,bitrate,compression,keyint,audio,device". A missing or empty field keeps its
	 * default: 200, 400, 4, 400, "-1" and -1. A non-numeric field throws NumberFormatException to
	 * the caller. The stream id is always "0".
	 */
	public void start_streaming(String app, String params, String src, String audsrc) {
		String acfg = "", id="0";
		int vfps=200, vbitrate=400, vcompression=4, vkeyint=400, adev=-1;
		String asrc="-1";
		String[] arr = params.split(",");
		if(arr.length>0 && arr[0].length()>0) vfps = Integer.parseInt(arr[0]);
		if(arr.length>1 && arr[1].length()>0) vbitrate = Integer.parseInt(arr[1]);
		if(arr.length>2 && arr[2].length()>0) vcompression = Integer.parseInt(arr[2]);
		if(arr.length>3 && arr[3].length()>0) vkeyint = Integer.parseInt(arr[3]);
		if(arr.length>4 && arr[4].length()>0) asrc = arr[4];
		if(arr.length>5 && arr[5].length()>0) adev = Integer.parseInt(arr[5]);
		// Key interval is clamped to at least 50.
		if(vkeyint<50) vkeyint = 50;
			// A bare value gets the screen prefix. For example, "1234" becomes "screen:1234",
			// while "camera" and "screen:..." pass unchanged.
			if(src.compareTo("camera")!=0 && !src.startsWith("camera:") && !src.startsWith("camera&") && src.compareTo("screen")!=0 && !src.startsWith("screen:") && !src.startsWith("screen&"))
				src = "screen:"+src;
		if(asrc.startsWith("rtmp://"))
			acfg = "\\asrc:"+asrc;
		else {
			int quality = Integer.parseInt(asrc);
			if(quality >= 0) {
				acfg = "\\asrc:dev";
				if(adev >= 0) acfg += String.format(":%d", adev);
				acfg += String.format("\\aud:speex&q:%d",quality);
			}
		}
		// upd is the fps raised to 1000*keyint/bitrate and capped at 1500. With the defaults that
		// gives min(1500, max(200, 1000*400/400)) = 1000. bbuf is -5000 when app starts with "+",
		// else -1. A non-empty audsrc replaces the stored authParams suffix.
		start_streaming(id, String.format("%s\\\\vsrc:%s&frame:%d&maxlat:1000\\vid:-svc2&keyint:10000&bitrate:%d&bl:3,3&zrate:9&bbuf:%d&bits:%d&upd:%d", app, src, vfps, vbitrate, app.startsWith("+")?-5000:-1,vcompression, Math.min(1500,Math.max(vfps, 1000*vkeyint/vbitrate))) + acfg + (audsrc.equals("")?authParams:audsrc));
	}

	public void start_streaming(String app, String params, String src) {
		start_streaming(app, params, src,"");
	}

	/**
	 * Stops stream "0", the id that the four-argument start_streaming always uses.
	 * move_area(String) below likewise targets "0".
	 */
	public void stop_streaming() {
		stop_streaming("0");
	}
	public void move_area(String cfg) {
		move_area("0",cfg);
	}

	public String get_windowlist() {
		return toolkit.get_windowlist();
	}
	public String get_visiblewindowlist() {
		return toolkit.get_visiblewindowlist();
	}
	public Window[] get_windowarray() {
		return toolkit.get_windowarray();
	}
	public Window[] get_visiblewindowarray() {
		return toolkit.get_visiblewindowarray();
	}
	public String get_cameraslist() {
		return toolkit.get_cameraslist();
	}
	public String get_gameslist() {
		return toolkit.get_gameslist();
	}
	
	public void set_gamesexception(String cfg) {
		toolkit.set_gamesexception(cfg);
	}

	public void set_libspath(String libspath) {
		toolkit.set_libspath(libspath);
	}
	public void set_libspath(String bbpath, String ffpath) {
		toolkit.set_libspath(bbpath, ffpath);
	}
	public void set_license(String licpath) {
		toolkit.set_license(licpath);
	}
	public void start_streaming(String id, String cfg) {
		toolkit.start_streaming(id, cfg);
	}
	public void stop_streaming(String id) {
		toolkit.stop_streaming(id);
	}
	public void pause_streaming(String id, String isPause) {
		toolkit.pause_streaming(id, isPause);
	}
	public void redo_streaming(String id, String time) {
		toolkit.redo_streaming(id, time);
	}
	public void mute_streaming(String id, String isMuted) {
		toolkit.mute_streaming(id, isMuted);
	}
	public void update_postproc_video(String id, String cfg) {
		toolkit.update_postproc_video(id, cfg);
	}
	public void update_postproc_audio(String id, String cfg) {
		toolkit.update_postproc_audio(id, cfg);
	}
	public void move_area(String id, String cfg) {
		toolkit.move_area(id, cfg);
	}
	public void capture_setRemoteControl(String id, String cfg) {
		toolkit.capture_setRemoteControl(id, cfg);
	}
	public String capture_GenerateKey(String id, String cfg) {
		return toolkit.capture_GenerateKey(id, cfg);
	}
	public void capture_SendRemoteCmd(String id, String cfg) {
		toolkit.capture_SendRemoteCmd(id, cfg);
	}
	public String get_desktoprect() {
		return toolkit.get_desktoprect();
	}
	public String get_desktoprect2() {
		return toolkit.get_desktoprect2();
	}
	public String get_fulldesktoprect() {
		return toolkit.get_fulldesktoprect();
	}
	public String get_audiodevices() {
		return toolkit.get_audiodevices();
	}
	public String get_mousepointer() {
		return toolkit.get_mousepointer();
	}
	public String get_applicationicon(String hwnd) {
		return toolkit.get_applicationicon(hwnd);
	}
	public void set_EventEnable(int events) {
		toolkit.set_EventEnable(events);
	}
	public void set_DragFullWindows(boolean isEnable) {
		toolkit.set_DragFullWindows(isEnable);
	}
	public boolean get_DragFullWindows() {
		return toolkit.get_DragFullWindows();
	}
	public boolean set_audiodevice(String id, int devno) {
		return toolkit.set_audiodevice(id, devno);
	}
	public String get_audiodevice() {
		return toolkit.get_audiodevice();
	}
	public void rtsp_add_source(String cfg) {
		toolkit.rtsp_add_source(cfg);
	}
	public void rtsp_add_source(String src, String cfg) {
		toolkit.rtsp_add_source(src, cfg);
	}
	public void rtsp_remove_source(String id) {
		toolkit.rtsp_remove_source(id);
	}
	public void rtsp_add_target(String src, String cfg) {
		toolkit.rtsp_add_target(src, cfg);
	}
	public void rtsp_remove_target(String src, String cfg) {
		toolkit.rtsp_remove_target(src, cfg);
	}
	public void delaygateway_add(String id, String cfg) {
		toolkit.delaygateway_add(id, cfg);
	}	
	public void delaygateway_remove(String id) {
		toolkit.delaygateway_remove(id);
	}
	public void show_dialog(String source, String params) {
		toolkit.show_dialog(source, params);
	}
	public void copy_clipboard(String text)	{
		toolkit.copy_clipboard(text);
	}
	public void connectUtilServer(String source, String params)	{
		toolkit.connectUtilServer(source, params);
	}
	public void disconnectUtilServer() { 
		toolkit.disconnectUtilServer(); 
	}

	/**
	 * set_postproc_video reports its result through this path as a "setfilter" event.
	 */
	public void VHEvent(String id, String state, String message) {
		toolkit.VHEvent(id, state, message);
	}
	
	/**
	 * Running the class directly gives the console front end instead of the applet.
	 */
	public static void main (String[] args) { 
		CToolkitApp.main(args);
	}
}

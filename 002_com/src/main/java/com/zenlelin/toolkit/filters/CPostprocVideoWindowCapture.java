/*
 * Restricts a screen-capture frame to selected windows. preprocess parses the parameter string and
 * walks the NativeApi window list from its last entry to its first. It stores the matching window
 * areas in visibleRects, reports them to the callback, and changes the caller's rectangle to their
 * union. process relies on visibleRects from the latest preprocess call and paints every pixel
 * outside those areas. validate_event uses the same parameters to accept only input aimed at a
 * selected window. The static helpers split rectangles into non-overlapping pieces.
 */
package com.zenlelin.toolkit.filters;

import com.zenlelin.amf.AmfValue;
import com.zenlelin.toolkit.util.EnumFilter;
import com.zenlelin.toolkit.util.NativeApi;
import com.zenlelin.toolkit.util.NativeApi$Window;
import com.zenlelin.toolkit.util.NativeApi$Window$WindowState;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.TreeMap;

public class CPostprocVideoWindowCapture implements IPostprocVideoFilter {
	/**
	 * Rectangles to keep, set by preprocess relative to the capture rectangle's origin; process
	 * does nothing while this is null.
	 */
	protected ArrayList visibleRects = null;
	protected CPostprocVideoWindowCapture$ICallback callback = null;
	protected Rectangle panelRect = null;
	protected String params = null;
	protected String targetName = null;
	protected String mode = "window";
	protected boolean allowOverlap = false;
	protected ArrayList windowIds = new ArrayList();
	protected ArrayList hiddenWindowIds = new ArrayList();
	protected ArrayList processIds = new ArrayList();
	protected ArrayList processImages = new ArrayList();

	public CPostprocVideoWindowCapture() {
	}

	public CPostprocVideoWindowCapture(CPostprocVideoWindowCapture$ICallback _callback) {
		callback = _callback;
	}

	public void destroy() {
	}

	/**
	 * Splits rect minus the part covered by rect_cut into up to four pieces. Left and right pieces
	 * take rect's full height, while top and bottom pieces span only the cut's width, so no two
	 * pieces overlap. For example, rect (0,0,10,10) minus (3,3,4,4) gives (0,0,3,10), (7,0,3,10),
	 * (3,0,4,3) and (3,7,4,3). Any set bit of dwCaptStyle drops its piece.
	 */
	public static ArrayList subtract_rect(Rectangle rect, Rectangle rect_cut, int dwCaptStyle) {
        // 1 = left, 2 = right, 4 = top, 8 = bottom

		ArrayList result = new ArrayList();
		
		// Check for empty rectangles.
		Rectangle real_cut = rect.intersection(rect_cut);
		// A cut that misses rect leaves rect whole, as the only element of the list.
		if (real_cut.isEmpty()) {
			result.add(rect);
			return result;
		}

		// Left stripe.
		if (rect.x < real_cut.x && (dwCaptStyle & 1) == 0) {
			result.add(new Rectangle(rect.x, rect.y, real_cut.x - rect.x, rect.height));
		}

		// Right stripe.
		if (rect.x + rect.width > real_cut.x + real_cut.width && (dwCaptStyle & 2) == 0) {
			result.add(new Rectangle(real_cut.x + real_cut.width, rect.y, rect.x + rect.width - real_cut.x - real_cut.width, rect.height));
		}

		// Top stripe.
		if (rect.y < real_cut.y && (dwCaptStyle & 4) == 0) {
			result.add(new Rectangle(real_cut.x, rect.y, real_cut.width, real_cut.y - rect.y));
		}

		// Bottom stripe.
		if (rect.y + rect.height > real_cut.y + real_cut.height && (dwCaptStyle & 8) == 0) {
			result.add(new Rectangle(real_cut.x, real_cut.y + real_cut.height, real_cut.width, rect.y + rect.height - real_cut.y - real_cut.height));
		}

		return result;
	}

	/**
	 * Decode filename.
	 */
	public static String decode_filename(String s) {
		if (s == null) {
			return null;
		}
		
		char[] t = s.toCharArray();
		int j = 0;

		for (int i = 0; i < t.length; i++, j++) {
			t[j] = t[i];

			if (t[i] == '%') {
				if ((i + 2 < t.length) && (Character.digit(t[i + 1], 16) >= 0) && (Character.digit(t[i + 2], 16) >= 0)) {
					// Two digits.
					t[j] = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
					i += 2;
				}
			}
		}

		return new String(t, 0, j);
	}

	/**
	 * Collects each distinct configuration bound of every screen device. If rcBounds is given, it
	 * is grown to their union. Because it starts as the zero rectangle, that union also spans the
	 * origin.
	 */
	public static Rectangle[] get_desktoprect(Rectangle rcBounds) {
		ArrayList rcDesktop = new ArrayList();
		if (rcBounds != null) {
			rcBounds.setBounds(0, 0, 0, 0);
		}
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] devs = env.getScreenDevices();

		for (int i = 0; i < devs.length; i++) {
			GraphicsConfiguration[] confs = devs[i].getConfigurations();

			for (int j = 0; j < confs.length; j++) {
				Rectangle bounds = confs[j].getBounds();
				
				if (!rcDesktop.contains(bounds)) {
					rcDesktop.add(bounds);
					
					if (rcBounds != null) {
						rcBounds.setBounds(rcBounds.union(bounds));
					}
				}
			}
		}

		return (Rectangle[])rcDesktop.toArray(new Rectangle[rcDesktop.size()]);
	}

	/**
	 * Returns the parts of rcMask that are not covered by any of _rects.
	 */
	public static Rectangle[] InvertRectangles(Rectangle[] _rects, Rectangle rcMask) {
		// When rcMask is null, the mask becomes the union of all _rects. Every piece of the result
		// is cut again by each later rectangle, so the pieces left over never touch any of _rects.
		int i, k;

		if (rcMask == null) {
			rcMask = new Rectangle();
			for (i = 0; i < _rects.length; i++) {
				if (rcMask != null) {
					rcMask.setBounds(rcMask.union(_rects[i]));
				}
			}	
		}

		ArrayList rcResult = new ArrayList();
		rcResult.add(new Rectangle(rcMask));

		for (i = 0; i < _rects.length; i++) {
			for (k = 0; k < rcResult.size();) {
				Rectangle rcCurrent = (Rectangle)(rcResult.get(k));
				Rectangle rcCut = rcCurrent.intersection(_rects[i]);
				if (!rcCut.isEmpty()) {
					rcResult.remove(k);
					rcResult.addAll(subtract_rect(rcCurrent, rcCut, 0));
				}
				else {
					k++;
				}
			}
		}

		return (Rectangle[])rcResult.toArray(new Rectangle[rcResult.size()]);
	}

	/**
	 * Adds the window's title strip when panelRect is set. The strip is moved down by panelRect.y,
	 * inset by panelRect.x on both sides and clipped to the desktop. For example, window
	 * (100,50,400,300) with panelRect (8,4,120,24) gives strip (108,54,384,24). A strip is
	 * rejected if it is narrower or shorter than panelRect or runs past the window's bottom. Areas
	 * outside any monitor are then subtracted.
	 */
	public CPostprocVideoWindowCapture$WindowExt InitWindowTitle(CPostprocVideoWindowCapture$WindowExt window, Rectangle rcDesktop, Rectangle[] exclude_rects) {
		// Title strip of the window, placed by panelRect and clipped to the desktop.
		Rectangle rcTitle = null;
		
		if (rcDesktop == null) {
			return window;
		}
		if (exclude_rects == null) {
			return window;
		}
		if (panelRect == null) {
			/// There's no window title.
			return window;
		}

		rcTitle = new Rectangle(window.window.rect.x + panelRect.x, window.window.rect.y + panelRect.y, window.window.rect.width - 2 * panelRect.x, panelRect.height);
		rcTitle = rcTitle.intersection(rcDesktop);

		if (rcTitle.width < panelRect.width || rcTitle.y + rcTitle.height > window.window.rect.y + window.window.rect.height || rcTitle.height < panelRect.height) {
			return window;
		}

		// We add rcTitle into window.rcTitle.
		window.rcTitle.add(rcTitle);

		for (int i = 0; i < exclude_rects.length; i++) {
			window.SubtractRect(exclude_rects[i], panelRect.width);
		}

		return window;
	}

	/**
	 * A negative x or y, or a non-positive width or height, clears panelRect. That turns off
	 * title-strip handling in preprocess.
	 */
	public void SetPanelParams(Rectangle rc) {
		panelRect = new Rectangle(rc);
		
		if (panelRect == null) {
			return;
		}
		if (panelRect.x < 0) {
			panelRect = null;
			return;
		}
		if (panelRect.y < 0) {
			panelRect = null;
			return;
		}
		if (panelRect.width <= 0) {
			panelRect = null;
			return;
		}
		if (panelRect.height <= 0) {
			panelRect = null;
			return;
		}
	}

	protected void ParseParams(String _params) {
		// An unchanged string keeps the earlier parse, so calling this on every frame costs
		// little.
		if (params != null && _params != null && params.equals(_params)) {
			/// The same param string. No need to reparse.
			return;
		}

		// Every setting is reset before parsing, so keys missing from the new string fall back to
		// their defaults.
		params = _params;
		
		targetName = null;
		mode = "window";
		allowOverlap = false;
		windowIds = new ArrayList();
		hiddenWindowIds = new ArrayList();
		processIds = new ArrayList();
		processImages = new ArrayList();

		if (params == null) {
			return;
		}

		// Everything after the first colon becomes the title substring to match; no other keys are
		// read.
		if (params.startsWith("name:")) {
			
			targetName = params.substring(params.indexOf(':') + 1);
			mode = "name";

			return;
		}
		
		// The rest is '&'-separated key:value pairs such as "wnd:12,34&over:1", where the value
		// starts after the first colon. Number lists throw NumberFormatException on malformed
		// entries.
		String[] pairs = params.split("&");
		
		for (int i = 0; i < pairs.length; i++) {
			String key = pairs[i];
			String value = null;
			
			int pos = key.indexOf(':');
			if (pos >= 0) {
				value = key.substring(pos + 1);
				key = key.substring(0, pos);
			}

			if (key.compareTo("wnd") == 0) {
	            if (value != null) {
					String[] wnds = value.split(",");
					for (int j = 0; j < wnds.length; j++) {
						long hwnd = Long.parseLong(wnds[j]);
						if (!windowIds.contains(hwnd)) {
							windowIds.add(Long.valueOf(hwnd));
						}
					}
				}
			}
			else if (key.compareTo("wndhide") == 0) {
	            if (value != null) {
					String[] wnds = value.split(",");
					for (int j = 0; j < wnds.length; j++) {
						long hwnd = Long.parseLong(wnds[j]);
						if (!hiddenWindowIds.contains(hwnd)) {
							hiddenWindowIds.add(Long.valueOf(hwnd));
						}
					}
				}
			}
			else if (key.compareTo("pid") == 0) {
	            if (value != null) {
					String[] wnds = value.split(",");
					for (int j = 0; j < wnds.length; j++) {
						int pid = Integer.parseInt(wnds[j]);
						if (!processIds.contains(pid)) {
							processIds.add(Integer.valueOf(pid));
						}
					}
				}
			}
			else if (key.compareTo("pimg") == 0) {
	            if (value != null) {
					String pimg = decode_filename(value);
					if (!processImages.contains(pimg)) {
						processImages.add(pimg);
					}
				}
			}
			else if (key.compareTo("mode") == 0) {
	            if (value != null) {
					mode = value;
				}
			}
			else if (key.compareTo("over") == 0) {
	            if (value != null) {
					allowOverlap = Integer.parseInt(value) != 0;
				}
			}
		}
	}

	/**
	 * Analyse window list and initialize rectangles to be processed.
	 * Sets rect to the bounds of the area to be captured.
	 */
	public void preprocess(Rectangle rect, long timestamp, AmfValue config, String params) {
		Rectangle rcDesktop = null;
		Rectangle[] rcDesktopRects = null;
		NativeApi$Window[] wnd = null;
		int i, j, k;

		// Parse parameters first.
		ParseParams(params);
		if (panelRect != null) {
			rcDesktop = new Rectangle();
			// The gaps inside the desktop's bounding box that no monitor covers; InitWindowTitle
			// subtracts them from title strips.
			rcDesktopRects = InvertRectangles(get_desktoprect(rcDesktop), rcDesktop);
		}

		visibleRects = new ArrayList();
		wnd = NativeApi.getNativeApi().EnumWindows(EnumFilter.SkipHidden.getValue());
		ArrayList vWindowExt = new ArrayList();
		TreeMap mapToVisibleWindow = new TreeMap();

		// Runs from the last entry to the first, so windows at lower indices are handled later.
		for (i = wnd.length - 1; i >= 0; i--) {
			if (!wnd[i].visible) {
				continue;
			}
			if (wnd[i].state == NativeApi$Window$WindowState.Minimized) {
				continue;
			}
			// Skip the toolbar and laser pen windows.
			if ("ZenlelinScreenShare:Toolbar".equals(wnd[i].name)) {
				continue;
			}
			if ("ZenlelinScreenShare:LaserPen".equals(wnd[i].name)) {
				continue;
			}

			// Each later window is cut out of the title areas of the windows already selected.
			if (panelRect != null) {
				// Subtract rect here for the whole vWindowExt.
				for (j = 0; j < vWindowExt.size(); j++) {
					CPostprocVideoWindowCapture$WindowExt window = (CPostprocVideoWindowCapture$WindowExt)vWindowExt.get(j);
					window.SubtractRect(wnd[i].rect, panelRect.width);
				}
			}

			Rectangle r = wnd[i].rect.intersection(rect);

			if (r.isEmpty()) {
				/// ...window is out of the rectangle. ignore it.
				continue;
			}

			// Unless overlap is allowed, this window cuts its area out of every rectangle
			// collected so far. This happens before the hidden-ID check, so banned windows still
			// cover what lies under them.
			if (!allowOverlap) {
				for (j = 0; j < visibleRects.size();) {
					Rectangle rc = (Rectangle)visibleRects.get(j);
					Rectangle overlap = rc.intersection(r);
					if (!overlap.isEmpty()) {
						visibleRects.remove(j);
						ArrayList subRects = subtract_rect(rc, overlap, 0);
						for (k = 0; k < subRects.size(); k++) {
							visibleRects.add(subRects.get(k));
						}
					} else {
						j++;
					}
				}
			}

			if (hiddenWindowIds.contains(wnd[i].id)) {
				/// ...window is banned by window ID. ignore it.
				continue;
			}

			if (mode.equals("name")) {

				if (wnd[i].name != null && wnd[i].name.contains(targetName)) {
					/// OK.
					visibleRects.add(r);

					// Add to vWindowExt.
					CPostprocVideoWindowCapture$WindowExt window = new CPostprocVideoWindowCapture$WindowExt(this, wnd[i]);
					window = InitWindowTitle(window, rcDesktop, rcDesktopRects);
					vWindowExt.add(window);
				}

			}
			else if (mode.equals("window")) {

				if (processIds.contains(wnd[i].pid) ||  windowIds.contains(wnd[i].id) || processImages.contains(wnd[i].pimage)) {
					/// OK.
					visibleRects.add(r);

					// Add to vWindowExt.
					CPostprocVideoWindowCapture$WindowExt window = new CPostprocVideoWindowCapture$WindowExt(this, wnd[i]);
					window = InitWindowTitle(window, rcDesktop, rcDesktopRects);
					vWindowExt.add(window);
				}
				
			}
            else if (mode.equals("top-ext") || mode.equals("top")) {
                // In the "top" modes, a window listed in windowIds becomes the main window of its
                // process. Windows of the same process handled after it are captured too. In "top"
                // they are clipped to the main window, and they are still passed to the callback
                // even if nothing is left of them.
                if (mapToVisibleWindow.containsKey(wnd[i].pid)) {
                	if (mode.equals("top")) {
                		/// Clip to the main window of the process.
                		r = r.intersection(((NativeApi$Window)mapToVisibleWindow.get(wnd[i].pid)).rect);
                	}

            		if (!r.isEmpty()) {
						visibleRects.add(r);
            		}

            		CPostprocVideoWindowCapture$WindowExt window = new CPostprocVideoWindowCapture$WindowExt(this, wnd[i]);
					window = InitWindowTitle(window, rcDesktop, rcDesktopRects);
					vWindowExt.add(window);
					
                }
                else if (windowIds.contains(wnd[i].id)) {
                	/// Capture this one.
					visibleRects.add(r);

					// Add to vWindowExt.
					CPostprocVideoWindowCapture$WindowExt window = new CPostprocVideoWindowCapture$WindowExt(this, wnd[i]);
					window = InitWindowTitle(window, rcDesktop, rcDesktopRects);
					vWindowExt.add(window);
                	
                	/// .. and add this as a main panel.
                	mapToVisibleWindow.put(wnd[i].pid, wnd[i]);
                }
            }
            else {
                // Unknown mode: stop scanning windows.
                break;
            }
		}

		if (callback != null) {
			CPostprocVideoWindowCapture$WindowExt[] vWndExt = (CPostprocVideoWindowCapture$WindowExt[])vWindowExt.toArray(new CPostprocVideoWindowCapture$WindowExt[vWindowExt.size()]);
			callback.SelectedWindows(vWndExt);
		}

		// The union is taken in screen coordinates before translation, so rect receives absolute
		// bounds. It becomes (0,0,0,0) when nothing matched.
		Rectangle new_rectangle = new Rectangle();
		if (visibleRects.size() > 0) {
			new_rectangle = new Rectangle((Rectangle)visibleRects.get(0));
		}
		for (i = 1; i < visibleRects.size(); i++) {
			new_rectangle = new_rectangle.union((Rectangle)visibleRects.get(i));
		}

		/// ... and translate rects to be output.
		for (i = 0; i < visibleRects.size(); i++) {
			((Rectangle)visibleRects.get(i)).translate(-rect.x, -rect.y);
		}
		rect.setBounds(new_rectangle);
	}


	/**
	 * The frame is read as rows of width pixels. Only areas not covered by any visible rectangle
	 * are written.
	 */
	public void process(int[] _pixels, int width, int height, int stride, long timestamp, AmfValue config, String params) {
		int i, j, k;
		Rectangle _rc = null;

		if (_pixels == null) {
			return;
		}
		if (_pixels.length < width * height) {
			return;
		}
		if (visibleRects == null) {
			return;
		}

		// Fill regions that are not occupied by visible windows with a background colour.
		ArrayList vRcClip = new ArrayList();
		// Starts from the whole frame, and each visible rectangle is subtracted from it. Split
		// pieces are appended and checked again; because they no longer meet the rectangle, the
		// loop ends.
		vRcClip.add(new Rectangle(0, 0, width, height));

		for (i = 0; i < visibleRects.size(); i++) {
			for (k = 0; k < vRcClip.size();) {
				if (((Rectangle)vRcClip.get(k)).intersects((Rectangle)visibleRects.get(i))) {
					ArrayList subRects = subtract_rect((Rectangle)vRcClip.remove(k), (Rectangle)visibleRects.get(i), 0);
					vRcClip.addAll(subRects);
				}
				else {
					k++;
				}
			}
		}

		for (int image_index = 0; image_index < vRcClip.size(); image_index++) {
			_rc = (Rectangle)vRcClip.get(image_index);

			// The fill value depends only on whether stride equals 1; 0x808000 is used for 1 and 0
			// otherwise.
			if (stride == 1) {
				int offs;
				for (i = 0; i < _rc.height; i++) {
					offs = (_rc.y + i) * width + _rc.x;

					for (j = 0; j < _rc.width; j++) {
						_pixels[offs] = 0x808000;
		
						offs++;
					}
				}
			}
			else {
				int offs;
				for (i = 0; i < _rc.height; i++) {
					offs = (_rc.y + i) * width + _rc.x;

					for (j = 0; j < _rc.width; j++) {
						_pixels[offs] = 0x0;
		
						offs++;
					}
				}
			}
		}
	}

	public boolean validate_event(InputEvent e, String params) {
		NativeApi$Window wnd = null;

		ParseParams(params);
		
		// Only mouse presses, wheel moves and key presses or releases are checked; every other
		// event type is allowed.
		if (!e.type.equals("mousePress") && !e.type.equals("mouseWheel") && !e.type.equals("keybdPress") && !e.type.equals("keybdRelease")) {
			
			return true;
			
		}

		// A press is judged by the window under its point. Wheel and key events are judged by the
		// foreground window.
		if (e.type.equals("mousePress")) {
			wnd = NativeApi.getNativeApi().get_WindowFromPoint(new Point(e.x, e.y));
		}
		else {
			wnd = NativeApi.getNativeApi().get_ForegroundWindow();
		}

		if (wnd == null) {
			return false;
		}

		if (mode.equals("name")) {
			if (wnd.name != null && wnd.name.contains(targetName)) {
				/// OK.
				return true;
			}
		}
		else if (mode.equals("window")) {
			if (processIds.contains(wnd.pid) || windowIds.contains(wnd.id) || processImages.contains(wnd.pimage)) {
				/// OK.
				return true;
			}
		}
		else if (mode.equals("top-ext") || mode.equals("top")) {
            // Scanning starts at the event's window in the enumeration order. The event is
            // accepted when that window, or any window of the same process after it, is in
            // windowIds, the same main-window relation preprocess builds.
            NativeApi$Window[] wndenum = NativeApi.getNativeApi().EnumWindows(EnumFilter.SkipHidden.getValue());
            boolean matched_wnd = false;

            for (int j = 0; j < wndenum.length; j++) {
                if (wndenum[j].id == wnd.id) {
                    matched_wnd = true;
                }

                if (matched_wnd
                        && wndenum[j].pid == wnd.pid
                        && windowIds.contains(wndenum[j].id)) {
                    return true;
                }
            }
        }
		
		return false;
	}
}

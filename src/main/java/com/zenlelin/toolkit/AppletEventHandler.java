package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.IVHEventHandler;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Forwards events to the applet if it handles them itself; otherwise calls the page's
 * JScrCap_Event function.
 */
public class AppletEventHandler implements IVHEventHandler {
	protected Applet applet = null;
	
	public AppletEventHandler(Applet app) {
		applet = app;
		
		// If a page on another domain frames this one, the top window is navigated to this
		// document.
		String code = "if (self.document.domain != top.document.domain) top.location = document.location;";
		
		// try to disable denial of access to top window
		try {
			JSObject window = JSObject.getWindow(applet);
			window.eval(code);
		} catch (JSException e) {
			// Falls back to a javascript: URL when the JSObject bridge fails.
			try {
				applet.getAppletContext().showDocument(new URL("javascript:" + code));
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
	}
	
	// escape a value placed inside a JavaScript string literal
	private static String escapeJs(String s) {
		if (s == null) {
			return null;
		}
		// Backslashes must be escaped first, or the backslashes added for quotes and newlines
		// would be doubled.
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
	}
	
	/** Prints an event to stdout, in the short form when op is null. */
	static void printEvent(String op, String code, String desc) {
		if (op == null) {
			System.out.println(String.format("%s %s", code, desc));
		} else {
			System.out.println(String.format("event - op: %s, code: %s, desc: %s", op, code, desc));
		}
	}
	
	public void logEvent(String op, String code, String desc) {
		// A null op is plain log output and never reaches the page.
		if (op == null || applet == null) {
			printEvent(op, code, desc);
			return;
		}

		String js = String.format("JScrCap_Event(\"%s\",\"%s\",\"%s\");", escapeJs(op), escapeJs(code), escapeJs(desc));
    	try {
			JSObject window = JSObject.getWindow(applet);
			window.eval(js);
			if (op.compareTo("startup") != 0) System.out.println("jso: " + js);
		} catch (JSException e) {
			try {
				applet.getAppletContext().showDocument(new URL("javascript:" + js));
				System.out.println("js: " + js);
			} catch (MalformedURLException e2) {
				e.printStackTrace();
				e2.printStackTrace();
			}
		}
	}
	
	public void VHEvent(String op, String code, String desc) {
		if (applet instanceof IVHEventHandler) {
			((IVHEventHandler) applet).VHEvent(op, code, desc);
		} else {
			logEvent(op, code, desc);
		}
	}
}

/*
 * Delivers toolkit events either to the console or to the hosting page's JavaScript function
 * JScrCap_Event. Without an applet the event is only printed. With an applet it builds an escaped
 * call string and evaluates it through LiveConnect. If that fails, it opens the same call as a
 * javascript: URL through the applet context.
 */
package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.IVHEventHandler;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class AppletEventHandler implements IVHEventHandler
{
	protected Applet	applet	= null;

	public AppletEventHandler(Applet appl)
	{
		applet = appl;
	}

	public void VHEvent(String op, String code, String desc)
	{
		// A null op is treated as a plain log line: only code and description are printed, and the
		// page is never called.
		if (op == null)
		{
			System.out.println(String.format("%s %s", code, desc));
			return;
		}
		if (applet == null)
		{
			System.out.println(String.format("event - op: %s, code: %s, desc: %s", op, code, desc));
			return;
		}
		// Escaping stops a quote, backslash or line break in an argument from ending its literal
		// early. A null argument is formatted as the text null inside the quotes, so the page
		// receives the string "null".
		String jsCall = String.format("JScrCap_Event(\"%s\",\"%s\",\"%s\");", escapeJs(op), escapeJs(code), escapeJs(desc));
		try
		{
			JSObject win = JSObject.getWindow(applet);
			win.eval(jsCall);
			// Startup events are evaluated but not echoed to the console.
			if (op.compareTo("startup") != 0)
				System.out.println("jso: " + jsCall);
		}
		catch (JSException e)
		{
			// fall back to a javascript: URL when LiveConnect is not available
			try
			{
				URL url = new URL("javascript:" + jsCall);
				applet.getAppletContext().showDocument(url);
				System.out.println("js: " + jsCall);
			}
			catch (MalformedURLException e1)
			{
				// Both traces are printed because the event was lost on both paths.
				e.printStackTrace();
				e1.printStackTrace();
			}
		}
	}

	/** Escapes a value for use inside a double-quoted JavaScript string literal. */
	private static String escapeJs(String value)
	{
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
}

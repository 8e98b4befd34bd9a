/*
 * Stand-in for the browser's Java plug-in bridge (LiveConnect), which JDK 17 no longer holds with getWindow(Applet).
 * No browser runs here: the page's window is whatever the host program hands in as `page` (the applet's host example
 * does, and prints each script). With no page, getWindow throws JSException, as the plug-in does outside a page.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.function.Function;

public abstract class JSObject {

	/** The page's script engine, set by the program that hosts the applet; null when there is none. */
	public static Function<String, Object> page = null;

	public abstract Object eval(String script) throws JSException;

	public static JSObject getWindow(Applet applet) throws JSException {
		final Function<String, Object> engine = page;
		if (engine == null) {
			throw new JSException("no browser window for " + applet);
		}
		return new JSObject() {
			@Override
			public Object eval(String script) {
				return engine.apply(script);
			}
		};
	}
}

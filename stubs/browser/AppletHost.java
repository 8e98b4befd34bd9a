/*
 * Stand-in for the web browser and its Java plug-in, which no system here runs: the short host example that plays
 * the page's part for the applet (toolkit.CToolkitStarter, loaded by its applet-tag name CToolkitStarter). Its
 * AppletStub and AppletContext give the page URL as the document base and the applet's code location as the code
 * base; the page's window object (netscape.javascript.JSObject.page) is eval() here, which prints each script the
 * applet hands the page (its events are JScrCap_Event(op, code, desc) calls). main runs init() and start(), then one
 * applet call per line of stdin as a page's script makes them ("method arg arg ...", tab-separated), printing what
 * each returns, and stop() and destroy() at the end of input.
 */
package browser;

import com.zenlelin.toolkit.CToolkitStarter;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import netscape.javascript.JSObject;

public class AppletHost implements AppletStub, AppletContext {

	protected final URL page;

	public AppletHost(URL page) {
		this.page = page;
	}

	/** Loads the applet as the page does, hands it this host, and runs init() and start(). */
	public CToolkitStarter open() throws Exception {
		CToolkitStarter applet = (CToolkitStarter) Class.forName("CToolkitStarter").getDeclaredConstructor().newInstance();
		JSObject.page = this::eval;
		applet.setStub(this);
		applet.init();
		applet.start();
		return applet;
	}

	public void close(CToolkitStarter applet) {
		applet.stop();
		applet.destroy();
		JSObject.page = null;
	}

	/** The page's script engine: prints the script; a page without script functions returns nothing. */
	protected Object eval(String script) {
		System.out.println("page: " + script);
		return null;
	}

	/** A page's call: the applet's public method of that name and argument count, arguments as its types need. */
	public Object call(CToolkitStarter applet, String[] words) throws Exception {
		for (Method m : applet.getClass().getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (m.getName().equals(words[0]) && types.length == words.length - 1) {
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++)
					args[i] = types[i] == int.class ? Integer.valueOf(words[i + 1])
							: types[i] == boolean.class ? Boolean.valueOf(words[i + 1]) : words[i + 1];
				return m.invoke(applet, args);
			}
		}
		throw new NoSuchMethodException(words[0]);
	}

	/** Arguments: the page URL (default: page.html in the working directory). */
	public static void main(String[] args) throws Exception {
		AppletHost host = new AppletHost(args.length > 0 ? new URL(args[0]) : new File("page.html").toURI().toURL());
		CToolkitStarter applet = host.open();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().length() > 0)
				System.out.println(line + " -> " + host.call(applet, line.trim().split("\t")));
		}
		host.close(applet);
		System.exit(0);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		return CToolkitStarter.class.getProtectionDomain().getCodeSource().getLocation();
	}

	public String getParameter(String name) {
		return null;
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void showDocument(URL url) {
		System.out.println("page: show " + url);
	}

	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	public void showStatus(String status) {
		System.out.println("page: status " + status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}

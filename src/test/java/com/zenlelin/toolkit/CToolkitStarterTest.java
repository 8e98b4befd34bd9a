package com.zenlelin.toolkit;

import static org.junit.jupiter.api.Assertions.*;

import browser.AppletHost;
import com.zenlelin.rtmp.RtmpClient;

import java.awt.Color;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The applet (E5/E6) as the host example runs it under Xvfb: a page's calls, and the events that reach the page's
 * JScrCap_Event function.
 */
class CToolkitStarterTest {

	static final String NGINX = "rtmp://127.0.0.1:19350/live";

	/** The example's host, keeping the scripts the applet hands the page. */
	static class Page extends AppletHost {
		final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

		Page(String url) throws Exception {
			super(new URL(url));
		}

		@Override
		protected Object eval(String script) {
			scripts.add(script);
			return null;
		}

		boolean await(String prefix, long ms) throws InterruptedException {
			return poll(() -> {
				synchronized (scripts) {
					return scripts.stream().anyMatch(s -> s.startsWith(prefix)) ? true : null;
				}
			}, ms) != null;
		}
	}

	static <T> T poll(Supplier<T> probe, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		T value;
		while (((value = probe.get()) == null) && (System.currentTimeMillis() < end))
			Thread.sleep(50);
		return value;
	}

	static String savedPage, savedSwf;
	static Page page;
	static com.zenlelin.toolkit.CToolkitStarter applet;

	@BeforeAll
	static void open() throws Exception {
		savedPage = RtmpClient.pageUrl;
		savedSwf = RtmpClient.swfUrl;
		page = new Page(new File("page.html").toURI() + "?x=1");
		applet = page.open();
	}

	@AfterAll
	static void close() throws Exception {
		page.close(applet);
		assertTrue(page.await("JScrCap_Event(\"broadcaster\",\"NoPermission\",\"stopBroadcaster\")", 0),
				"stop() ends at the licence's refusal of the broadcaster");
		RtmpClient.pageUrl = savedPage;
		RtmpClient.swfUrl = savedSwf;
	}

	@Test
	void initOnAFilePageSendsTheStartupEvent() throws Exception {
		assertTrue(page.await("JScrCap_Event(\"startup\",\"date\",\"", 0), page.scripts.toString());
		assertTrue(page.await("JScrCap_Event(\"load\",\"succeeded\"", 5000), page.scripts.toString());
		assertTrue(RtmpClient.pageUrl.startsWith("file:") && RtmpClient.pageUrl.endsWith("page.html"), "query cut");
	}

	@Test
	void windowListAndDesktopRectangle() throws Exception {
		String title = "starter window " + System.nanoTime();
		JFrame[] frame = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new JFrame(title);
			frame[0].setBounds(40, 50, 200, 100);
			frame[0].setVisible(true);
		});
		try {
			String entry = "," + ProcessHandle.current().pid() + ",40,50,200,100,true,0," + title + ",java";
			assertNotNull(poll(() -> applet.get_windowlist().contains(entry) ? true : null, 5000), applet.get_windowlist());
		} finally {
			frame[0].dispose();
		}
		assertEquals("0,0,1280,720", applet.get_desktoprect());
	}

	@Test
	void anAudioOnlyStreamPublishesAndTheHelpersVideoStreamIsRefused() throws Exception {
		String name = "applet" + System.nanoTime();
		applet.start_streaming("a", NGINX + "+" + name + "\\vsrc:none\\asrc:dev\\aud:speex");
		try {
			assertTrue(page.await("JScrCap_Event(\"publish status\",\"NetStream.Publish.Start\"", 10000), page.scripts.toString());
			assertEquals("speex,16000", CaptureThreadTest.probe(NGINX + "/" + name).trim());
		} finally {
			applet.stop_streaming("a");
		}
		assertTrue(page.await("JScrCap_Event(\"framestats\",\"a\",\"0,0,", 10000), page.scripts.toString());

		// the applet's own helper always writes a \vid: item
		applet.start_streaming(NGINX + "+h" + name, "5,100,4,400,8", "none");
		assertTrue(page.await("JScrCap_Event(\"stream\",\"NoPermission\",\"" + NGINX + "+h" + name + "\")", 10000),
				page.scripts.toString());
	}

	/**
	 * insert_custommeta on a running capture: a player of the capture's built-in server (nginx-rtmp relays no custom
	 * script tags) gets each set as a script tag; deleteFirst "1" drops the fields given before, an unknown id
	 * sends nothing.
	 */
	@Test
	void customMetaReachesAPlayerAsScriptTags() throws Exception {
		int port = applet.getFreePort();
		applet.start_streaming("m", "rtmp://server:" + port + "/live+m\\vsrc:none\\asrc:dev\\aud:speex");
		com.zenlelin.toolkit.RtmpClient player = new com.zenlelin.toolkit.RtmpClient();
		RtmpClientTest.Frames seen = new RtmpClientTest.Frames();
		player.setListener(seen);
		try {
			assertNotNull(poll(() -> applet.checkPort(port) ? null : true, 10000), "the built-in server listens");
			assertEquals(0, player.open("rtmp://127.0.0.1:" + port + "/live+m"));
			// the server passes script tags to a player once audio frames after the cached header did
			assertNotNull(poll(() -> (seen.frames.size() > 5) ? true : null, 10000), "the capture's audio");
			applet.insert_custommeta("m", "slide", "0", "page=1,title=Intro");
			applet.insert_custommeta("other", "slide", "0", "page=9");
			applet.insert_custommeta("m", "slide", "1", "page=2");
			Supplier<List<String>> slides = () -> {
				synchronized (seen.data) {
					return seen.data.stream().map(m -> m.storeString()).filter(m -> m.startsWith("{\"slide\"")).collect(Collectors.toList());
				}
			};
			assertNotNull(poll(() -> slides.get().size() >= 2 ? true : null, 10000), seen.data.toString());
			Thread.sleep(300);
			assertEquals(List.of("{\"slide\", obj{page : \"1\", title : \"Intro\"}}", "{\"slide\", obj{page : \"2\"}}"), slides.get());
		} finally {
			player.reset();
			applet.stop_streaming("m");
		}
	}

	/** The global keyboard hook: a key pressed and released gives the page two keybd events, and none once removed. */
	@Test
	void theKeyboardHookReportsKeysUntilItIsRemoved() throws Exception {
		Robot robot = new Robot();
		Supplier<List<String>> keys = () -> {
			synchronized (page.scripts) {
				return page.scripts.stream().filter(s -> s.startsWith("JScrCap_Event(\"keybd\"")).collect(Collectors.toList());
			}
		};
		applet.addGlobalKeybdListener();
		try {
			Thread.sleep(300);
			robot.keyPress(KeyEvent.VK_A);
			Thread.sleep(200);
			robot.keyRelease(KeyEvent.VK_A);
			assertNotNull(poll(() -> keys.get().size() >= 2 ? true : null, 5000), page.scripts.toString());
			// the keysym of "a" is 0x61
			assertTrue(keys.get().get(0).matches("JScrCap_Event\\(\"keybd\",\"401\",\"(\\d+),97,\\d+\"\\);"), keys.get().toString());
			assertTrue(keys.get().get(1).matches("JScrCap_Event\\(\"keybd\",\"402\",\"(\\d+),97,\\d+\"\\);"), keys.get().toString());
		} finally {
			applet.removeGlobalKeybdListener();
		}
		Thread.sleep(100); // a poll already under way still reports to the listener
		int seen = keys.get().size();
		robot.keyPress(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_A);
		Thread.sleep(500);
		assertEquals(seen, keys.get().size(), keys.get().toString());
	}

	@Test
	void anHttpPageIsRefusedByTheLicencePolicy() throws Exception {
		Function<String, Object> filePage = JSObject.page;
		String filePageUrl = RtmpClient.pageUrl;
		Page http = new Page("http://127.0.0.1/page.html");
		com.zenlelin.toolkit.CToolkitStarter other = http.open();
		try {
			other.start_streaming("h", NGINX + "+http\\vsrc:none\\asrc:dev\\aud:speex");
			assertTrue(http.await("JScrCap_Event(\"stream\",\"NoPermission\",\"" + NGINX + "+http\")", 10000),
					http.scripts.toString());
		} finally {
			http.close(other);
			JSObject.page = filePage;
			RtmpClient.pageUrl = filePageUrl;
		}
	}

	@Test
	void showDialogAnswersThroughShowdialog() throws Exception {
		applet.show_dialog("Proceed?", "confirm,3,0,Question");
		JOptionPane pane = poll(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && (w instanceof JDialog) && "Question".equals(((JDialog) w).getTitle()))
					return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
			return null;
		}, 5000);
		assertNotNull(pane, "the confirm dialog shows");
		// after the dialog's own shown event, which resets the pane's value
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.NO_OPTION));
		assertTrue(page.await("JScrCap_Event(\"showdialog\",\"1\",\"Proceed?\")", 5000), page.scripts.toString());
	}

	@Test
	void theUtilServerDrawsTheLaserPenDot() throws Exception {
		int port = applet.getFreePort();
		utilserver.UtilServer server = new utilserver.UtilServer(port, 300, 200, "ff0000");
		try {
			applet.connectUtilServer("rtmp://127.0.0.1:" + port + "/utils", "pen");
			JDialog dot = poll(() -> {
				for (Window w : Window.getWindows())
					if ((w instanceof JDialog) && "ZenlelinScreenShare:Toolbar".equals(((JDialog) w).getTitle())
							&& (w.getX() == 295) && (w.getY() == 195))
						return (JDialog) w;
				return null;
			}, 10000);
			assertNotNull(dot, "an 11x11 dot centred on 300,200");
			assertEquals(Color.RED, dot.getContentPane().getBackground());
			assertTrue(dot.isAlwaysOnTop());
			dot.dispose();
		} finally {
			applet.disconnectUtilServer();
			server.close();
		}
	}

	@Test
	void testConnectionToAClosedPortReportsTheFailure() throws Exception {
		int port = applet.getFreePort();
		String report = applet.test_connection("http://127.0.0.1:" + port + "/");
		assertTrue(report.startsWith("Connection to http://127.0.0.1:" + port + "/ has failed. Cause: java.net.ConnectException"),
				report);
	}
}

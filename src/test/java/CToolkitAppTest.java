import static org.junit.jupiter.api.Assertions.*;

import com.zenlelin.TestProcesses;
import com.zenlelin.toolkit.ConsoleWindow;
import com.zenlelin.toolkit.util.NativeApi;
import com.zenlelin.toolkit.util.PortUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The console program (E1) through its main in a child JVM, with stdin typed as a user types it and stdout read
 * back; Xvfb, nginx-rtmp on 127.0.0.1:19350 and PulseAudio as CI starts them.
 */
class CToolkitAppTest {

	private final List<Process> children = new ArrayList<Process>();

	@AfterEach
	void killChildren() throws Exception {
		for (Process p : children) {
			p.destroyForcibly();
			p.waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** A child process whose output lines are collected as they come. */
	class Child {
		final Process process;
		final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

		Child(List<String> cmd) throws Exception {
			process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			children.add(process);
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					for (String line; (line = in.readLine()) != null;)
						lines.add(line);
				} catch (Exception e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		/** The first line (of those not yet taken) where the pattern is found, waiting up to the given seconds. */
		String await(String regex, int seconds) throws Exception {
			Pattern p = Pattern.compile(regex);
			for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end;) {
				synchronized (lines) {
					for (int i = 0; i < lines.size(); i++)
						if (p.matcher(lines.get(i)).find()) {
							String line = lines.get(i);
							lines.subList(0, i + 1).clear();
							return line;
						}
				}
				Thread.sleep(50);
			}
			fail("no line with " + regex + " in " + seconds + " s; last: " + lines.subList(Math.max(0, lines.size() - 5), lines.size()));
			return null;
		}

		void type(String... input) throws Exception {
			for (String line : input)
				process.getOutputStream().write((line + "\n").getBytes());
			process.getOutputStream().flush();
		}
	}

	/** The program in a child JVM with this JVM's class path and module limit. */
	private Child java(String... args) throws Exception {
		return new Child(TestProcesses.javaCommand(args));
	}

	private Process publish(String url) throws Exception {
		Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-re", "-f", "lavfi", "-i",
				"testsrc=size=320x240:rate=15", "-t", "20", "-c:v", "libx264", "-f", "flv", url)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		children.add(p);
		return p;
	}

	/**
	 * Runs CToolkitApp.main with the console window's events echoed to stdout as "EVENT ..." lines: the window
	 * keeps them in its public message list, which is swapped for one that prints what it is given.
	 */
	public static void main(String[] args) {
		Thread hook = new Thread(() -> {
			try {
				for (ConsoleWindow window = null;; Thread.sleep(20)) {
					for (Frame f : Frame.getFrames())
						if ("Java Console".equals(f.getTitle()) && window == null)
							window = consoleOf(f);
					if (window != null) {
						window.messages = new ArrayList<Object>() {
							@Override
							public boolean add(Object message) {
								System.out.print("EVENT " + message);
								return super.add(message);
							}
						};
						System.out.println("EVENTS HOOKED");
						return;
					}
				}
			} catch (InterruptedException e) {
			}
		});
		hook.setDaemon(true);
		hook.start();
		CToolkitApp.main(args);
	}

	/** The ConsoleWindow is the action listener of its frame's clear button. */
	private static ConsoleWindow consoleOf(Container c) {
		for (Component k : c.getComponents()) {
			if (k instanceof JButton)
				for (ActionListener l : ((JButton) k).getActionListeners())
					if (l instanceof ConsoleWindow)
						return (ConsoleWindow) l;
			if (k instanceof Container && consoleOf((Container) k) != null)
				return consoleOf((Container) k);
		}
		return null;
	}

	@Test
	void enumwindowsListsAnOpenWindowWithItsRectangle() throws Exception {
		String title = "enum" + System.nanoTime();
		JFrame[] frame = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new JFrame(title);
			frame[0].setBounds(new Rectangle(40, 50, 300, 200));
			frame[0].setVisible(true);
		});
		try {
			Thread.sleep(1000);
			Child app = java("CToolkitApp", "enumwindows");
			assertTrue(app.process.waitFor(20, TimeUnit.SECONDS), "enumwindows returns");
			app.await("^(-> )?\\(\\d+\\) 40,50,300,200," + title + ",", 1);
		} finally {
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}

	@Test
	void cpuPrintsTheLoadAboutEveryHalfSecond() throws Exception {
		Child app = java("CToolkitApp", "cpu");
		long start = System.currentTimeMillis();
		for (int i = 0; i < 3; i++)
			app.await("^cpu load: \\d+[.,]\\d{6}$", 10);
		assertTrue(System.currentTimeMillis() - start >= 1000, "three loads take at least a second");
	}

	@Test
	void checkPlaysAStreamPublishedToNginx() throws Exception {
		String name = "chk" + System.nanoTime();
		publish("rtmp://127.0.0.1:19350/live/" + name);
		Thread.sleep(1500);
		Child app = java("CToolkitApp", "check", "rtmp://127.0.0.1:19350/live+" + name);
		app.await("\\{\"play\", .*\"" + name + "\"\\}", 15);
		app.await("NetStream\\.Play\\.Start", 15);
		app.await("process packet\\[\\d+\\]: 9, .*\\(kf ", 15);
		app.await("process packet\\[\\d+\\]: 9, .*\\(df ", 15);
	}

	/**
	 * The menu's lists, the prompts of an id command (n, whose guard now lists it), a device number that is not one
	 * and an unknown command, which bring the menu back, and x.
	 */
	@Test
	void menuListsDesktopsAndAudioDevicesAndExitsOnX() throws Exception {
		Child app = java("CToolkitApp", "silent");
		app.type("", "d", "s", "n", "0", "Volume&mute:1", "7", "0", "abc", "zz", "x");
		app.await("Enter libs path: ", 20);
		java.awt.Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		app.await("\\[COMMAND\\]\\? 0,0," + screen.width + "," + screen.height + ",\\S+$", 20);
		app.await("\\[COMMAND\\]\\? \\d+,[^|]+(\\|\\d+,[^|]+)*$", 20);
		app.await("\\[COMMAND\\]\\? \\[ID\\] enter id: \\[CONFIG\\] enter config: Select command:", 20);
		app.await("\\[ID\\] enter id: \\[SND\\] enter device no: \\[SND\\] invalid device no: abc$", 20);
		app.await("\\[COMMAND\\]\\? Select command:", 20);
		assertTrue(app.process.waitFor(20, TimeUnit.SECONDS), "x ends the program");
		assertEquals(0, app.process.exitValue());
		app.await("\\[COMMAND\\]\\? $", 1);
	}

	/** What ffprobe sees of a stream on nginx: codec,sample_rate per stream. */
	private static String probe(String name) throws Exception {
		return TestProcesses.probe("rtmp://127.0.0.1:19350/live/" + name, "stream=codec_name,sample_rate");
	}

	/**
	 * Menu 1 publishes an audio-only capture (the console's licence allows no video) and the commands of a running
	 * capture reach it: k answers with a key (null for a type that is not a number), ve asks for video and is
	 * refused, n finds no Gain filter in this config; 2 stops it with its counters.
	 */
	@Test
	void menuStartsAnAudioCaptureThatTheIdCommandsReachAndStopsIt() throws Exception {
		String name = "menu" + System.nanoTime();
		Child app = java(CToolkitAppTest.class.getName());
		app.await("^EVENTS HOOKED", 20);
		app.type("", "1", "a", "rtmp://127.0.0.1:19350/live+" + name + "\\vsrc:none\\asrc:dev\\aud:speex");
		app.await("EVENT event: op: stream, code: start, desc: a$", 20);
		app.await("EVENT event: op: publish status, code: NetStream.Publish.Start", 20);
		assertEquals("speex,16000", probe(name));

		app.type("k", "a", "mouse");
		app.await("\\[KEY\\] new key: null$", 20);
		app.type("k", "a", "0");
		app.await("\\[KEY\\] new key: [0-9a-f]{16}$", 20);
		app.type("ve", "a", "bitrate:300");
		app.await("EVENT event: op: stream, code: NoPermission, desc: rtmp://127.0.0.1:19350/live\\+" + name, 20);
		app.type("n", "a", "Gain&gain:2");
		app.await("EVENT \\[info\\] capture - no audio filter for Gain&gain:2$", 20);

		app.type("2", "a");
		app.await("EVENT event: op: stream, code: stop, desc: a$", 20);
		app.await("EVENT event: op: thread, code: stopped, desc: trying to stop thread \\[a\\] -> Finished$", 20);
		String stats = app.await("EVENT event: op: framestats, code: a, desc: 0,\\d+,\\d+$", 20);
		assertTrue(Long.parseLong(stats.substring(stats.lastIndexOf(',') + 1)) > 20, stats);
		app.type("x");
		assertTrue(app.process.waitFor(20, TimeUnit.SECONDS), "x ends the program");
	}

	private static boolean bannerShown() {
		for (NativeApi.Window w : NativeApi.getNativeApi().EnumWindows(NativeApi.EnumWindowsFlags.All.val()))
			if ("ToolkitDemo_frame".equals(w.name) && w.visible)
				return true;
		return false;
	}

	/**
	 * Menu 3 and 5 relay the RTSP camera to nginx with the demo banner up (the policy's answer to the source), 4
	 * tears the session down and hides it; 8 opens a delay gateway's port and 9 closes it.
	 */
	@Test
	void menuReachesTheRtspRelayAndTheDelayGateway() throws Exception {
		String name = "relay" + System.nanoTime(), camera = "rtsp://127.0.0.1:18554/test";
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Child app = java(CToolkitAppTest.class.getName());
		app.await("^EVENTS HOOKED", 20);
		app.type("", "3", camera, "1,1", "5", camera, "rtmp://127.0.0.1:19350/live+" + name);
		app.await("EVENT event: op: rtspres, code: RTSP/1.0 200", 20);
		app.await("EVENT event: op: publish status, code: NetStream.Publish.Start", 20);
		String probed = probe(name);
		for (int i = 0; i < 3 && !probed.contains("h264"); i++)
			probed = probe(name);
		assertTrue(probed.contains("h264"), probed);
		assertTrue(bannerShown(), "demo banner");
		app.type("4", camera);
		app.await("EVENT event: op: rtspreq, code: TEARDOWN", 20);
		for (int i = 0; i < 50 && bannerShown(); i++)
			Thread.sleep(100);
		assertFalse(bannerShown(), "no session, no banner");

		app.type("8", "g1", "server:" + port + "\\target:rtmp://127.0.0.1:19350/live");
		for (int i = 0; i < 100 && PortUtil.isPortFree(port); i++)
			Thread.sleep(100);
		assertFalse(PortUtil.isPortFree(port), "the gateway listens");
		app.type("9", "g1");
		app.await("EVENT event: op: delaygateway, code: stopped, desc: trying to stop \\[g1\\] -> Finished$", 20);
		assertTrue(PortUtil.isPortFree(port), "9 closes the port");
		app.type("x");
		assertTrue(app.process.waitFor(20, TimeUnit.SECONDS), "x ends the program");
	}

	/** E2, the same program in the package: its n reaches the id prompts, and x closes its console window and ends. */
	@Test
	void packagedConsoleAsksNForIdAndConfigAndClosesItsWindowOnX() throws Exception {
		Child app = java("com.zenlelin.toolkit.CToolkitApp");
		app.type("", "n", "0", "Volume&mute:1", "x");
		app.await("\\[COMMAND\\]\\? \\[ID\\] enter id: \\[CONFIG\\] enter config: Select command:", 20);
		assertTrue(app.process.waitFor(20, TimeUnit.SECONDS), "x ends the program once its window is gone");
		assertEquals(0, app.process.exitValue());
	}
}

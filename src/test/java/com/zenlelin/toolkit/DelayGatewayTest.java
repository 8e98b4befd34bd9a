package com.zenlelin.toolkit;

import static org.junit.jupiter.api.Assertions.*;

import com.zenlelin.TestProcesses;
import com.zenlelin.toolkit.util.NativeApi;
import com.zenlelin.toolkit.util.PortUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The program's own RTMP server: `CToolkitConsole server [pid] [port] [tries]` (E4) and the delay gateway that
 * menu 8 adds and menu 9 removes, with ffmpeg publishing to it and ffprobe playing from it.
 */
class DelayGatewayTest {

	private final List<Process> children = new ArrayList<Process>();

	@AfterEach
	void killChildren() throws Exception {
		for (Process p : children) {
			p.destroyForcibly();
			p.waitFor(10, TimeUnit.SECONDS);
		}
	}

	private Process start(List<String> cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		children.add(p);
		return p;
	}

	/** A child JVM with this JVM's class path and module limit. */
	private Process java(String... args) throws Exception {
		return start(TestProcesses.javaCommand(args));
	}

	private Process publish(String url) throws Exception {
		return start(List.of("ffmpeg", "-nostdin", "-loglevel", "error", "-re", "-f", "lavfi", "-i",
				"testsrc=size=320x240:rate=15", "-t", "20", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-f", "flv", url));
	}

	/** What ffprobe sees of a stream it plays: codec,width,height per stream. */
	private String probe(String url) throws Exception {
		return TestProcesses.probe(url, "stream=codec_name,width,height");
	}

	private static int freePorts(int n) throws Exception {
		for (int tries = 0; tries < 20; tries++) {
			int port;
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			boolean free = port + n < 65536;
			for (int i = 0; i < n && free; i++)
				free = PortUtil.isPortFree(port + i);
			if (free)
				return port;
		}
		throw new IllegalStateException("no free ports");
	}

	/** Waits (at most ten seconds) until the server has bound its port. */
	private static void awaitListening(int port) throws Exception {
		for (int i = 0; i < 100 && PortUtil.isPortFree(port); i++)
			Thread.sleep(100);
		assertFalse(PortUtil.isPortFree(port), "listening on " + port);
	}

	private static String firstLine(Process p) throws Exception {
		return new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
	}

	private static void send(Process p, String line) throws Exception {
		OutputStream in = p.getOutputStream();
		in.write((line + "\n").getBytes());
		in.flush();
	}

	@Test
	void consoleServerRelaysAPublisherToAPlayerUntilX() throws Exception {
		int port = freePorts(1);
		Process console = java("CToolkitConsole", "server", "0", Integer.toString(port), "3");
		assertEquals(Integer.toString(port), firstLine(console));
		awaitListening(port);
		publish("rtmp://127.0.0.1:" + port + "/live/cam");
		Thread.sleep(1000);
		assertTrue(probe("rtmp://127.0.0.1:" + port + "/live/cam").contains("h264,320,240"));

		send(console, "x");
		assertTrue(console.waitFor(20, TimeUnit.SECONDS), "x stops the server");
		assertTrue(PortUtil.isPortFree(port));
	}

	@Test
	void consoleServerTakesTheNextFreePortOrGivesUp() throws Exception {
		int port = freePorts(2);
		try (ServerSocket busy = new ServerSocket(port)) {
			Process console = java("CToolkitConsole", "server", "0", Integer.toString(port), "2");
			send(console, "x");
			assertEquals(Integer.toString(port + 1), firstLine(console));
			assertTrue(console.waitFor(20, TimeUnit.SECONDS), "an x read at once stops it too");
		}
		Process none = java("CToolkitConsole", "server", "0", Integer.toString(port), "0");
		assertEquals("error", firstLine(none));
		assertTrue(none.waitFor(20, TimeUnit.SECONDS));
		assertEquals("invalidargs", firstLine(java("CToolkitConsole", "client")));
	}

	/** A window of its own for the pid watch: shown until the process is killed. */
	public static void main(String[] args) {
		JFrame frame = new JFrame("DelayGatewayTest watched");
		frame.setBounds(10, 10, 200, 100);
		frame.setVisible(true);
	}

	@Test
	void consoleServerEndsWhenTheWatchedProcessHasNoWindowLeft() throws Exception {
		Process watched = java(DelayGatewayTest.class.getName());
		int port = freePorts(1);
		boolean shown = false;
		for (int i = 0; i < 200 && !shown; i++) {
			Thread.sleep(100);
			for (NativeApi.Window w : NativeApi.getNativeApi().EnumWindows(NativeApi.EnumWindowsFlags.All.val()))
				shown |= w.pid == watched.pid();
		}
		assertTrue(shown, "the watched process shows its window");
		Process console = java("CToolkitConsole", "server", Long.toString(watched.pid()), Integer.toString(port), "1");
		assertEquals(Integer.toString(port), firstLine(console));
		assertFalse(console.waitFor(2, TimeUnit.SECONDS), "runs while the window is there");
		watched.destroy();
		assertTrue(console.waitFor(20, TimeUnit.SECONDS), "ends once the window is gone");
	}

	/**
	 * Menu 8 as CommandProcessor runs it. PermissivePolicy answers the gateway with demo mode, so its code drops the
	 * target: a local player gets the published stream and nothing is relayed to nginx. Menu 9 frees the port.
	 */
	@Test
	void menu8GatewayServesLocalPlayersInDemoModeAndMenu9FreesThePort() throws Exception {
		int port = freePorts(1);
		String name = "gw" + System.nanoTime();
		DelayGateway gateway = new DelayGateway();
		try {
			assertEquals(0, gateway.connect("server:" + port + "&delay:500\\target:rtmp://127.0.0.1:19350/live", "gw1"));
			awaitListening(port);
			publish("rtmp://127.0.0.1:" + port + "/live/" + name);
			Thread.sleep(1000);
			assertTrue(probe("rtmp://127.0.0.1:" + port + "/live/" + name).contains("h264,320,240"));
			assertTrue(gateway.gateways.isEmpty(), "no delayed sender");
			assertFalse(probe("rtmp://127.0.0.1:19350/live/" + name).contains("h264"), "nothing reached nginx");
		} finally {
			gateway.disconnectAll();
		}
		assertTrue(PortUtil.isPortFree(port));
		// a later connect without a server item keeps nothing of the first
		assertEquals(com.zenlelin.rtmp.RtmpClient.ERROR_BAD_STATE, gateway.connect("target:rtmp://127.0.0.1:19350/live", "gw2"));
		assertTrue(PortUtil.isPortFree(port));
	}
}

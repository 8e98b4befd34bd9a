package com.zenlelin.toolkit;

import static org.junit.jupiter.api.Assertions.*;

import br.com.elvodor.rtspclient.concepts.Client;
import br.com.elvodor.rtspclient.concepts.Request;

import com.zenlelin.toolkit.util.IVHEventHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The RTSP relay as menu 3 (add source, params "video,audio") and menu 5 (add target) drive it, under the policy
 * the program selects: the source and its descriptor get demo mode, so the relay runs and the banner shows.
 */
class RtspSessionTest {

	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final IVHEventHandler handler = (type, descr, context) -> events.add(type + " " + descr);

	private boolean waitFor(String event, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
			for (String e : events)
				if (e.startsWith(event))
					return true;
		return false;
	}

	private List<String> rtspEvents() {
		return events.stream().filter(e -> e.startsWith("rtsp")).toList();
	}

	/** The stream's first video codec as ffprobe plays it. */
	private String probe(String url) throws Exception {
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-rw_timeout", "10000000", "-select_streams", "v:0",
				"-show_entries", "stream=codec_name", "-of", "csv=p=0", url).redirectErrorStream(true).start();
		try {
			assertTrue(probe.waitFor(30, TimeUnit.SECONDS));
			return new String(probe.getInputStream().readAllBytes()).trim();
		} finally {
			probe.destroyForcibly();
		}
	}

	@Test
	void relaysTheRtspCameraToAnRtmpServerAndToTheBuiltInServer() throws Exception {
		String name = "rtsp" + System.nanoTime();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		RtspSession session = new RtspSession("rtsp://127.0.0.1:18554/test", "1,1", handler);
		try {
			session.addChannel("rtmp://127.0.0.1:19350/live+" + name);
			session.addChannel("rtmp://server:" + port + "/live+" + name);
			assertTrue(waitFor("rtspres RTSP/1.0 200", 10000), events.toString());
			assertTrue(session.isDemoMode());

			assertEquals("h264", probe("rtmp://127.0.0.1:19350/live/" + name), events.toString());
			assertEquals("h264", probe("rtmp://127.0.0.1:" + port + "/live/" + name), events.toString());
			List<String> rtsp = rtspEvents();
			assertTrue(rtsp.get(0).startsWith("rtspreq DESCRIBE rtsp://127.0.0.1:18554/test"), rtsp.toString());
			assertEquals(4, rtsp.stream().filter(e -> e.startsWith("rtspres RTSP/1.0 200")).count(), rtsp.toString());
		} finally {
			session.stop();
		}
		assertTrue(waitFor("rtspreq TEARDOWN", 5000), events.toString());
	}

	@Test
	void aSourceWithNothingBehindItFailsItsDescribe() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		List<String> failed = new CopyOnWriteArrayList<String>();
		RtspSession session = new RtspSession("rtsp://127.0.0.1:" + port + "/none", "1,0", handler) {
			public void requestFailed(Client sender, Request request, Throwable e) {
				failed.add(request.getMethod() + " " + e.getClass().getSimpleName());
				super.requestFailed(sender, request, e);
			}
		};
		assertEquals(List.of("DESCRIBE ConnectException"), failed);
		Thread.sleep(300);
		assertEquals(List.of(), rtspEvents());
		session.stop();
	}

	@Test
	void aMalformedDescriptorSetsUpNothing() throws Exception {
		List<String> errors = new CopyOnWriteArrayList<String>();
		try (ServerSocket server = new ServerSocket(0)) {
			server.setSoTimeout(5000);
			String sdp = "v=0\r\nm=video first RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n";
			RtspSession session = new RtspSession("rtsp://127.0.0.1:" + server.getLocalPort() + "/bad", "1,1", handler) {
				public void generalError(Client sender, Throwable e) {
					errors.add(e.getClass().getSimpleName());
					super.generalError(sender, e);
				}
			};
			try (Socket peer = server.accept()) {
				peer.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.ISO_8859_1));
				OutputStream out = peer.getOutputStream();
				String line, cseq = "";
				assertTrue(in.readLine().startsWith("DESCRIBE "));
				while ((line = in.readLine()) != null && !line.isEmpty())
					if (line.startsWith("CSeq:"))
						cseq = line.substring(5).trim();
				out.write(("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nContent-Type: application/sdp\r\nContent-Length: "
						+ sdp.length() + "\r\n\r\n" + sdp).getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				for (long end = System.currentTimeMillis() + 5000; errors.isEmpty() && System.currentTimeMillis() < end;)
					Thread.sleep(50);
				session.stop();
				assertNull(in.readLine(), "the connection is closed, no SETUP or PLAY follows");
			}
		}
		assertEquals(List.of("NumberFormatException"), errors);
		assertEquals(List.of(), rtspEvents());
	}
}

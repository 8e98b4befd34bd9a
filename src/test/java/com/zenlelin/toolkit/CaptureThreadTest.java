package com.zenlelin.toolkit;

import static org.junit.jupiter.api.Assertions.*;

import com.zenlelin.TestProcesses;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Menu 1 and 2 (capture_start, capture_stop) and the filter update (menu n), driven as CommandProcessor drives a
 * CaptureThread, against nginx-rtmp on 127.0.0.1:19350 with the PulseAudio null sink as the capture device.
 */
class CaptureThreadTest {

	static final String NGINX = "rtmp://127.0.0.1:19350/live";

	/** The events a capture reports, as "op code desc". */
	static class Events implements com.zenlelin.toolkit.util.IVHEventHandler {
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

		public void VHEvent(String op, String code, String desc) {
			seen.add(op + " " + code + " " + desc);
		}

		boolean await(String prefix, long ms) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			do {
				synchronized (seen) {
					for (String e : seen)
						if (e.startsWith(prefix))
							return true;
				}
				Thread.sleep(100);
			} while (System.currentTimeMillis() < end);
			return false;
		}
	}

	@BeforeAll
	static void consolePage() {
		// What CToolkitApp sets at start-up: a console has no page or swf URL.
		com.zenlelin.rtmp.RtmpClient.swfUrl = "";
		com.zenlelin.rtmp.RtmpClient.pageUrl = "";
	}

	/** capture_start as CommandProcessor runs it. */
	static CaptureThread start(String config, Events events) {
		CaptureThread capture = new CaptureThread();
		capture.eventHandler = events;
		capture.captureContext = null;
		capture.config = config;
		capture.start();
		return capture;
	}

	/** What ffprobe sees of a stream it plays: codec,sample_rate per stream. */
	static String probe(String url) throws Exception {
		return TestProcesses.probe(url, "stream=codec_name,sample_rate");
	}

	@Test
	void audioOnlyStreamReachesTheServerAndStopReportsItsFrames() throws Exception {
		String name = "cap" + System.nanoTime();
		Events events = new Events();
		// PPT is a video filter whose native library only Windows has
		CaptureThread capture = start(NGINX + "+" + name + "\\vsrc:none\\asrc:dev\\aud:speex\\vproc:PPT", events);
		try {
			assertTrue(events.await("publish status NetStream.Publish.Start", 10000), events.seen.toString());
			assertEquals("speex,16000", probe(NGINX + "/" + name).trim());
			assertEquals("running", capture.stats.state);
			assertEquals("none", capture.stats.type);
		} finally {
			capture.stopCapture();
		}
		assertFalse(capture.isAlive());
		assertEquals("stopped", capture.stats.state);
		assertEquals(0, capture.stats.framesCaptured, "no video source");
		assertTrue(capture.stats.framesSent > 0, "audio frames sent: " + capture.stats.framesSent);
		assertFalse(probe(NGINX + "/" + name).contains("speex"), "unpublished");
	}

	/** An audio source rtmp://... relays the audio of another stream into the capture. */
	@Test
	void anRtmpAudioSourceIsRelayed() throws Exception {
		String from = "from" + System.nanoTime(), to = "to" + System.nanoTime();
		Process publisher = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-re", "-f", "lavfi", "-i",
				"sine=frequency=440:sample_rate=16000", "-t", "20", "-c:a", "libspeex", "-ac", "1", "-f", "flv",
				NGINX + "/" + from).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
		Events events = new Events();
		CaptureThread capture = null;
		try {
			Thread.sleep(1000);
			capture = start(NGINX + "+" + to + "\\vsrc:none\\asrc:" + NGINX + "+" + from, events);
			assertTrue(events.await("publish status NetStream.Publish.Start", 10000), events.seen.toString());
			assertTrue(probe(NGINX + "/" + to).contains("speex,16000"));
		} finally {
			if (capture != null)
				capture.stopCapture();
			publisher.destroy();
			publisher.waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** A destination rtmp://server:PORT/... serves the capture to players on PORT. */
	@Test
	void theBuiltInServerServesTheCaptureToAPlayer() throws Exception {
		int port;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Events events = new Events();
		CaptureThread capture = start("rtmp://server:" + port + "/live+s\\vsrc:none\\asrc:dev\\aud:speex", events);
		try {
			Thread.sleep(1500);
			assertTrue(probe("rtmp://127.0.0.1:" + port + "/live/s").contains("speex,16000"), events.seen.toString());
		} finally {
			capture.stopCapture();
		}
		assertTrue(com.zenlelin.toolkit.util.PortUtil.isPortFree(port), "stop frees the port");
	}

	@Test
	void aVideoStreamIsRefusedBeforeAnythingIsPublished() throws Exception {
		String name = "vid" + System.nanoTime();
		Events events = new Events();
		CaptureThread capture = start(NGINX + "+" + name + "\\vsrc:none\\vid:svc2\\asrc:dev\\aud:speex", events);
		capture.join(10000);
		assertFalse(capture.isAlive(), "the refusal ends the capture");
		assertTrue(events.seen.contains("stream NoPermission " + NGINX + "+" + name), events.seen.toString());
		assertFalse(events.await("connection", 0), "no connection opened");
		assertEquals("NoPermission", capture.stats.state);
		assertFalse(probe(NGINX + "/" + name).contains("speex"), "nothing published");
		capture.stopCapture();
	}

	/** The audio tags' payloads that a player got, in order. */
	static List<byte[]> audioTags(RtmpClientTest.Frames seen) {
		List<byte[]> tags = new ArrayList<byte[]>();
		synchronized (seen.frames) {
			for (com.zenlelin.rtmp.CVHAMF frame : seen.frames) {
				if (frame.m_bType == 8) {
					byte[] data = new byte[frame.m_data.limit()];
					frame.m_data.duplicate().position(0).get(data);
					tags.add(data);
				}
			}
		}
		return tags;
	}

	/** The largest 16-bit sample of a raw audio tag: FLV audio byte, 32-byte raw header, little-endian PCM. */
	static int peak(byte[] tag) {
		int peak = 0;
		for (int i = 33; i + 1 < tag.length; i += 2)
			peak = Math.max(peak, Math.abs((short) ((tag[i] & 0xff) | (tag[i + 1] << 8))));
		return peak;
	}

	/**
	 * A file destination asks the policy's record permission, which it refuses: the capture ends with the event that
	 * names the destination, before any source opens, and writes no file. The config rules on the way: the applet's
	 * double backslash, backslashes of a file path before the first item, a later vsrc replacing an earlier one,
	 * items that name nothing skipped.
	 */
	@Test
	void aFileDestinationIsRefusedAndTheConfigItemsAreSplitAsTheRulesSay(@TempDir Path dir) throws Exception {
		Events events = new Events();
		CaptureThread capture = start(dir + "/a\\b.flv\\\\vsrc:screen\\vsrc:none\\bogus\\asrc:dev&rate:22050"
				+ "\\aud:raw\\aproc:&vol:2", events);
		capture.join(10000);
		assertFalse(capture.isAlive(), "the refusal ends the capture");
		assertTrue(events.seen.contains("stream NoPermission " + dir + "/a\\b.flv"), events.seen.toString());
		assertEquals("NoPermission", capture.stats.state);
		assertEquals("none", capture.stats.type);
		assertTrue(events.seen.contains("null [info] capture - config item ignored: bogus"));
		assertTrue(events.seen.contains("null [info] capture - config item ignored: aproc:&vol:2"));
		assertFalse(events.await("null [info] sending header frame", 0), "no source opened");
		assertEquals(0, dir.toFile().list().length, "no file written");
	}

	/**
	 * Menu n on a running capture: the Volume filter of the config takes new settings at the next frame; an update
	 * naming a filter the capture doesn't have changes nothing. The asrc options and the aud codec are in the audio
	 * byte of the tags that a player of the stream gets.
	 */
	@Test
	void anAudioFilterUpdateReachesTheRunningFilter() throws Exception {
		Process tone = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-re", "-f", "lavfi", "-i",
				"sine=frequency=440:sample_rate=16000", "-t", "30", "-f", "pulse", "default")
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
		String name = "vol" + System.nanoTime();
		RtmpClient player = new RtmpClient();
		try {
			Thread.sleep(1000);
			Events events = new Events();
			CaptureThread capture = start(NGINX + "+" + name + "\\vsrc:none\\asrc:dev&rate:22050\\aud:raw"
					+ "\\aproc:Volume&vol:1", events);
			assertTrue(events.await("publish status NetStream.Publish.Start", 10000), events.seen.toString());
			RtmpClientTest.Frames seen = new RtmpClientTest.Frames();
			player.setListener(seen);
			assertEquals(0, player.open(NGINX + "+" + name));
			Thread.sleep(3000);
			capture.updatePostProcAudio("Echo&vol:0");
			capture.updatePostProcAudio("Volume&vol:0");
			Thread.sleep(3000);
			capture.stopCapture();
			assertTrue(events.seen.contains("null [info] capture - no audio filter for Echo&vol:0"));
			List<byte[]> tags = audioTags(seen);
			assertTrue(tags.size() > 40, "audio tags: " + tags.size());
			// raw (0) << 4 | 22050 Hz (2) << 2 | 16 bits (2) | mono
			assertEquals(0x0a, tags.get(0)[0]);
			int loud = 0;
			for (byte[] tag : tags.subList(0, tags.size() / 3))
				loud = Math.max(loud, peak(tag));
			assertTrue(loud > 1000, "the tone before the update: " + loud);
			for (byte[] tag : tags.subList(tags.size() - 10, tags.size()))
				assertEquals(0, peak(tag), "silent after vol:0");
		} finally {
			player.reset();
			tone.destroy();
			tone.waitFor(10, TimeUnit.SECONDS);
		}
	}
}

package com.zenlelin.toolkit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

import com.zenlelin.TestProcesses;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.CVHAMFInvoke;

/** The `check URL` job: toolkit.RtmpClient as CToolkitApp drives it, against nginx-rtmp on 127.0.0.1:19350. */
class RtmpClientTest {

	/** Records what the client hands to its listener (copies: the client reuses its packet objects). */
	static class Frames implements StreamListener {
		final List<CVHAMF> frames = Collections.synchronizedList(new ArrayList<CVHAMF>());
		final List<Boolean> headers = Collections.synchronizedList(new ArrayList<Boolean>());
		final List<Boolean> followers = Collections.synchronizedList(new ArrayList<Boolean>());
		final List<CVHAMFInvoke> data = Collections.synchronizedList(new ArrayList<CVHAMFInvoke>());
		volatile CVHAMFInvoke meta;

		public void onAttached() {
		}

		public void onMetaData(CVHAMFInvoke m) {
			data.add(m);
			if ("onMetaData".equals(((CVHAMFData) m.m_array.get(0)).m_csVal)) meta = m;
		}

		public void onFrame(CVHAMF frame, boolean headerFrame, boolean firstFrameSent) {
			frames.add(new CVHAMF(frame));
			headers.add(headerFrame);
			followers.add(firstFrameSent);
		}
	}

	@Test
	void playsAPublishedStream() throws Exception {
		String name = "check" + System.nanoTime();
		Process publisher = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-re", "-f", "lavfi",
				"-i", "testsrc=size=320x240:rate=15", "-t", "20", "-c:v", "libx264", "-f", "flv",
				"rtmp://127.0.0.1:19350/live/" + name).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		RtmpClient client = new RtmpClient();
		long reset;
		try {
			Frames seen = new Frames();
			client.setListener(seen);
			client.debugEnabled = true;
			assertEquals(0, client.open("rtmp://127.0.0.1:19350/live+" + name));
			long end = System.currentTimeMillis() + 15000;
			while (System.currentTimeMillis() < end && (seen.frames.size() < 40 || seen.meta == null))
				Thread.sleep(100);

			assertTrue(client.isAlive());
			// data messages (|RtmpSampleAccess, onMetaData) come first, then the video, opened by its AVC sequence header
			List<Integer> video = new ArrayList<Integer>();
			for (int i = 0; i < seen.frames.size(); i++)
				if (seen.frames.get(i).m_bType == 9) video.add(i);
			assertTrue(video.size() >= 30, "video frames received: " + video.size());
			CVHAMF first = seen.frames.get(video.get(0));
			assertTrue(seen.headers.get(video.get(0)));
			assertEquals(0x17, first.m_data.get(0) & 0xFF);
			assertEquals(0, first.m_data.get(1));
			assertEquals(320.0, seen.meta.m_array.get(1).findName("width").m_numVal);
			assertEquals(7.0, client.metaData.m_array.get(1).findName("videocodecid").m_numVal);
			long last = -1;
			for (int i : video) {
				assertTrue(seen.frames.get(i).m_dwTimestamp >= last, "timestamps go forward");
				last = seen.frames.get(i).m_dwTimestamp;
			}
			assertTrue(last > 1000, "about two seconds of stream: " + last);

			// a listener attached later gets the cached metadata and sequence header first
			Frames late = new Frames();
			client.setListener(late);
			assertNotNull(late.meta);
			assertTrue(late.headers.get(0));
			assertEquals(0x17, late.frames.get(0).m_data.get(0) & 0xFF);
			assertEquals(0, late.frames.get(0).m_data.get(1));
		} finally {
			publisher.destroy();
			publisher.waitFor(5, TimeUnit.SECONDS);
			reset = client.reset();
		}
		assertEquals(0, reset);
		assertFalse(client.isAlive());
		assertNull(client.metaData);
	}

	/** A client that adds each status it reports to events, as "invoke: status". */
	private static RtmpClient recording(List<String> events) {
		return new RtmpClient() {
			@Override
			protected void onStatus(String invoke, String status, String desc) {
				events.add(invoke + ": " + status);
				super.onStatus(invoke, status, desc);
			}
		};
	}

	@Test
	void reportsARefusedConnection() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		RtmpClient client = recording(events);
		assertEquals(0, client.open("rtmp://127.0.0.1:" + port + "/live+none"));
		long end = System.currentTimeMillis() + 10000;
		while (client.isAlive() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertFalse(client.isAlive());
		assertTrue(events.contains("init exception: Connection refused"), events.toString());
		assertEquals(0, client.reset());
		// a URL without a '+' stream name is refused before any connection
		assertEquals(RtmpClient.ERROR_BAD_STATE, new RtmpClient().open("rtmp://127.0.0.1:" + port + "/live"));
	}

	@Test
	void refusesAnRtmpsServerWhoseCertificateNoAuthoritySigned() throws Exception {
		File store = new File(Files.createTempDirectory("rtmps").toFile(), "self.p12");
		TestProcesses.run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "rtmps",
				"-dname", "CN=127.0.0.1", "-keystore", store.getPath(), "-storepass", "secret", "-storetype", "PKCS12");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		try (ServerSocket server = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(10000);
			List<String> events = Collections.synchronizedList(new ArrayList<String>());
			RtmpClient client = recording(events);
			assertEquals(0, client.open("rtmps://127.0.0.1:" + server.getLocalPort() + "/live+none"));
			try (SSLSocket peer = (SSLSocket) server.accept()) {
				peer.setSoTimeout(3000);
				try {
					peer.startHandshake();
				} catch (IOException e) {
				}
				long end = System.currentTimeMillis() + 10000;
				while (events.stream().noneMatch(e -> e.contains("PKIX")) && System.currentTimeMillis() < end)
					Thread.sleep(50);
				assertTrue(events.stream().anyMatch(e -> e.contains("PKIX path building failed")), events.toString());
			} finally {
				client.reset();
			}
		}
	}

	/** Aggregate messages (type 22): sub-messages are rebased onto the aggregate's timestamp; a bad back pointer stops the walk. */
	@Test
	void unpacksAggregates() {
		ByteBuffer agg = ByteBuffer.allocate(3 * (11 + 3 + 4));
		int[][] subs = { { 5000, 14 }, { 5040, 3 }, { 5080, 99 } };
		for (int[] s : subs) {
			agg.put((byte) 9).put(new byte[] { 0, 0, 3 });
			agg.put((byte) (s[0] >> 16)).put((byte) (s[0] >> 8)).put((byte) s[0]).put((byte) 0);
			agg.put(new byte[] { 0, 0, 0 }).put(new byte[] { 0x27, 1, 0 }).putInt(s[1]);
		}
		agg.flip();
		CVHAMF packet = new CVHAMF(5, 1000, (short) 22, 0);
		packet.m_data = agg;

		RtmpClient client = new RtmpClient();
		Frames seen = new Frames();
		client.setListener(seen);
		assertEquals(0, client.handleInboundPacket(packet));
		assertEquals(2, seen.frames.size());
		assertEquals(1000, seen.frames.get(0).m_dwTimestamp);
		assertEquals(1040, seen.frames.get(1).m_dwTimestamp);
		assertEquals(List.of(false, true), seen.followers);
		assertEquals(0x27, seen.frames.get(1).m_data.get(0));
	}
}

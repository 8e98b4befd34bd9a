package com.zenlelin.media;

import static org.junit.jupiter.api.Assertions.*;

import br.com.elvodor.rtspclient.RTSPClient;
import br.com.elvodor.rtspclient.concepts.Client;
import br.com.elvodor.rtspclient.concepts.ClientListener;
import br.com.elvodor.rtspclient.concepts.Request;
import br.com.elvodor.rtspclient.concepts.Response;
import br.com.elvodor.rtspclient.transport.PlainTCP;

import com.zenlelin.codec.G711Packetizer;
import com.zenlelin.codec.H264Packetizer;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtsp.TrackInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Pulls the RTSP peer (rtsp://127.0.0.1:18554/test, H.264 + PCMU) over interleaved TCP, the way the relay
 * does, into the relay's packetizers.
 */
class RtspPullTest {

	@Test
	void describeSetupPlayFeedsThePacketizersUntilTeardown() throws Exception {
		URI uri = new URI("rtsp://127.0.0.1:18554/test");
		H264Packetizer video = new H264Packetizer();
		G711Packetizer audio = new G711Packetizer();
		List<String> controls = new ArrayList<String>(), answers = new CopyOnWriteArrayList<String>();
		List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();
		AtomicInteger packets = new AtomicInteger();
		CountDownLatch keyframe = new CountDownLatch(1), speex = new CountDownLatch(1), torn = new CountDownLatch(1);
		StringBuilder sdp = new StringBuilder();

		RTSPClient client = new RTSPClient();
		client.setTCPmode(true);
		client.setTransport(new PlainTCP());
		client.setClientListener(new ClientListener() {
			public void mediaDescriptor(Client c, String body) {
				sdp.append(body);
				TrackInfo h264 = new TrackInfo("96", "H264", "video", 90000, 1);
				for (String line : body.split("\r?\n")) {
					if (line.startsWith("a=fmtp:96 "))
						h264.formatParams = line.substring(10).split(";");
					if (line.startsWith("a=control:") && !line.equals("a=control:*"))
						controls.add(line.substring(10));
				}
				video.setTrack(h264);
				audio.setTrack(new TrackInfo("0", "PCMU", "audio", 8000, 1));
			}

			public void response(Client c, Request request, Response response) {
				answers.add(request.getMethod() + " " + response.getStatusCode());
				if (request.getMethod() == Request.Method.TEARDOWN)
					torn.countDown();
				else if (request.getMethod() != Request.Method.PLAY && answers.size() <= controls.size())
					c.setup(uri, 2 * (answers.size() - 1), controls.get(answers.size() - 1));
				else if (request.getMethod() == Request.Method.SETUP)
					c.play();
			}

			public void rtpPacket(Client c, RtpPacket packet) {
				packets.incrementAndGet();
				MetadataChannel sink = packet.channel == 0 ? video : audio;
				sink.onPacket(packet, 0);
				for (CVHAMF tag = sink.pollPacket(); tag != null; tag = sink.pollPacket()) {
					if (tag.m_data.get(0) == 0x17)
						keyframe.countDown();
					if (tag.m_data.get(0) == (byte) 0xB2)
						speex.countDown();
				}
			}

			public void rtcpPacket(Client c, RtcpInterleavedMessage message) {
			}

			public void requestFailed(Client c, Request request, Throwable error) {
				errors.add(error);
			}

			public void generalError(Client c, Throwable error) {
				errors.add(error);
			}
		});
		client.describe(uri);

		assertTrue(keyframe.await(15, TimeUnit.SECONDS), "an H.264 keyframe tag, answers " + answers + " errors " + errors);
		assertTrue(speex.await(5, TimeUnit.SECONDS), "a Speex tag from the PCMU track");
		client.teardown();
		assertTrue(torn.await(5, TimeUnit.SECONDS), "TEARDOWN answered");
		int received = packets.get();
		Thread.sleep(300);
		assertEquals(received, packets.get(), "no RTP after TEARDOWN");

		assertEquals(List.of("DESCRIBE 200", "SETUP 200", "SETUP 200", "PLAY 200", "TEARDOWN 200"), answers);
		assertTrue(sdp.indexOf("a=rtpmap:96 H264/90000") > 0 && sdp.indexOf("PCMU/8000") > 0, sdp.toString());
		assertEquals(0x17, video.getConfigPacket().m_data.get(0)); // the AVC sequence header
		assertEquals(0, video.getConfigPacket().m_data.get(1));
		assertTrue(errors.isEmpty(), errors.toString());
	}
}

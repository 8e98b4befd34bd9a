package com.zenlelin.rtmp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** The chunk stream, handshake and shared-object rules that the RTMP jobs of rtmp.RtmpClient rest on. */
class RtmpProtocolTest {

	/** A session whose chunk writer and parser run on byte arrays instead of a socket. */
	static class Wire extends RtmpClient {
		final List<CVHAMF> got = new ArrayList<CVHAMF>();

		Wire() throws IOException {
			readSelector = Selector.open();
			writeSelector = Selector.open();
			for (SharedObjectState s : new SharedObjectState[] { inboundState, outboundState }) {
				s.chunkSize = 128;
				s.buffer = ByteBuffer.allocate(128 + 18);
				s.buffer.limit(0);
			}
			outboundState.nextChunkStreamId = 3;
			outboundState.currentChunkStreamId = 2;
		}

		@Override
		protected long handleInboundPacket(CVHAMF p) {
			got.add(new CVHAMF(p));
			return super.handleInboundPacket(p);
		}

		void send(int chunkStream, long timestamp, int type, int length) {
			CVHAMF p = new CVHAMF(chunkStream, timestamp, (short) type, 1);
			p.m_data = ByteBuffer.allocate(length);
			for (int i = 0; i < length; i++) p.m_data.put(i, (byte) (timestamp + i));
			queuePacket(p);
		}

		/** Each call of the writer gives one chunk. */
		List<byte[]> chunks() {
			List<byte[]> out = new ArrayList<byte[]>();
			while (fillWriteBuffer())
				out.add(java.util.Arrays.copyOf(outboundState.buffer.array(), outboundState.buffer.limit()));
			return out;
		}

		/** Bytes arrive one at a time, the way a slow socket may hand them over. */
		void feed(List<byte[]> chunks) {
			for (byte[] c : chunks)
				for (byte b : c) {
					inboundState.buffer.limit(inboundState.buffer.capacity());
					inboundState.buffer.put(b);
					parseChunks();
				}
		}
	}

	@Test
	void headersCompressAndReadBack() throws IOException {
		Wire out = new Wire(), in = new Wire();
		out.send(4, 1000, 9, 10);
		out.send(4, 1040, 9, 10);
		out.send(4, 1080, 9, 10);
		out.send(4, 0x2000000, 8, 300);
		List<byte[]> chunks = out.chunks();
		int[] formats = new int[chunks.size()];
		for (int i = 0; i < formats.length; i++) formats[i] = chunks.get(i)[0] & 0xFF;
		// full header; timestamp delta only; nothing new; delta, length and type; two continuations
		assertArrayEquals(new int[] { 0x04, 0x84, 0xC4, 0x44, 0xC4, 0xC4 }, formats);
		assertArrayEquals(new byte[] { (byte) 0x84, 0, 0, 40 }, java.util.Arrays.copyOf(chunks.get(1), 4));
		// a delta past 24 bits goes as 0xFFFFFF plus a 4-byte extended timestamp
		ByteBuffer d = ByteBuffer.wrap(chunks.get(3));
		assertEquals(0xFFFFFF, d.getInt(0) & 0xFFFFFF);
		assertEquals(0x2000000 - 1080, d.getInt(8));
		assertEquals(1 + 7 + 4 + 128, chunks.get(3).length);

		in.feed(chunks);
		assertEquals(4, in.got.size());
		long[] stamps = { 1000, 1040, 1080, 0x2000000 };
		for (int i = 0; i < 4; i++) {
			CVHAMF p = in.got.get(i);
			assertEquals(stamps[i], p.m_dwTimestamp);
			assertEquals(i < 3 ? 9 : 8, p.m_bType);
			assertEquals(1, p.m_dwStreamN);
			assertEquals(i < 3 ? 10 : 300, p.m_data.limit());
			assertEquals((byte) (stamps[i] + 299 % p.m_data.limit()), p.m_data.get(299 % p.m_data.limit()));
		}

		// a new chunk size applies after its own message, on both sides
		in.got.clear();
		out.send(2, 0, 1, 4);
		out.outboundState.values.get(2).packets.get(0).m_data.putInt(0, 4096);
		out.send(4, 0x2000100, 8, 300);
		chunks = out.chunks();
		assertEquals(2, chunks.size());
		in.feed(chunks);
		assertEquals(4096, in.inboundState.chunkSize);
		assertEquals(300, in.got.get(1).m_data.limit());
		assertEquals(0x2000100, in.got.get(1).m_dwTimestamp);
	}

	/** The project's own server side against its client: both handshakes (red5 absent), then connect. */
	@Test
	void serverSideHandshakesAndAnswersConnect() throws Exception {
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		RtmpClient client = new RtmpClient() {
			@Override
			protected void onStatus(String op, String code, String desc) {
				events.add(op);
			}
		};
		RtmpClient server = new RtmpClient();
		try (ServerSocketChannel listener = ServerSocketChannel.open()) {
			listener.bind(new InetSocketAddress("127.0.0.1", 0));
			int port = ((InetSocketAddress) listener.getLocalAddress()).getPort();
			assertEquals(0, client.connect("rtmp://127.0.0.1:" + port + "/live"));
			SocketChannel accepted = listener.accept();
			assertEquals(0, server.connectInternal("", accepted, true));
			long end = System.currentTimeMillis() + 10000;
			while (!events.contains("connect error") && System.currentTimeMillis() < end)
				Thread.sleep(50);
			// the server parsed the connect call and, handling none, answered it with _error
			assertTrue(events.contains("connect error"), events.toString());
			assertTrue(server.handshakeHandler instanceof ServerHandshaker);
			assertTrue(client.handshakeHandler instanceof ClientHandshaker);
		} finally {
			client.close();
			server.close();
		}
	}

	/** The laser pen's shared object: the use request it sends, then the server's events on it. */
	@Test
	void sharedObjectUseAndChanges() throws IOException {
		Wire w = new Wire();
		SharedObject so = new SharedObject(w, "utils_pen");
		w.channelHandlers.put("utils_pen", so);
		List<TreeMap> changes = new ArrayList<TreeMap>();
		so.addListener(new InvokeHandler() {
			public void onInvoke(Object conn, CVHAMFInvoke invoke) {
			}

			public void onResponse(Object conn, TreeMap data) {
				changes.add(data);
			}
		});
		so.connect();
		CVHAMF use = w.outboundState.values.get(3).packets.get(0);
		assertEquals(19, use.m_bType);
		// name, version 0, persistent flags, then event 1 (use) with an empty body
		assertArrayEquals(new byte[] { 0, 9, 'u', 't', 'i', 'l', 's', '_', 'p', 'e', 'n', 0, 0, 0, 0, 0, 0, 0, 2, 0, 0,
				0, 0, 1, 0, 0, 0, 0 }, use.m_data.array());

		CVHAMFData pen = new CVHAMFData(AmfType.ValObject, "laserpen");
		pen.m_array.add(new CVHAMFData("10", "x"));
		CVHAMFInvoke set = new CVHAMFInvoke(), clear = new CVHAMFInvoke();
		set.m_array.add(pen);
		clear.m_array.add(new CVHAMFData(AmfType.ValNull, "laserpen"));
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		msg.write(use.m_data.array(), 0, 23);
		msg.write(new byte[] { 11, 0, 0, 0, 0 }); // use success
		for (CVHAMFInvoke change : new CVHAMFInvoke[] { set, clear }) {
			byte[] body = change.storeData(true).array();
			msg.write(new byte[] { 4, 0, 0, 0, (byte) body.length }); // change
			msg.write(body);
		}
		CVHAMF in = new CVHAMF(3, 0, (short) 19, 0);
		in.m_data = ByteBuffer.wrap(msg.toByteArray());
		assertEquals(0, w.handleInboundPacket(in));

		assertEquals(1, so.state);
		assertEquals(2, changes.size());
		assertEquals("10", ((CVHAMFData) changes.get(0).get("laserpen")).findName("x").m_csVal);
		assertEquals(AmfType.ValNull, ((CVHAMFData) changes.get(1).get("laserpen")).m_eType);
		// a null value deletes the key
		assertTrue(so.data.isEmpty());
	}
}

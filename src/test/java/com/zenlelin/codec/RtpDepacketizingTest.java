package com.zenlelin.codec;

import static org.junit.jupiter.api.Assertions.*;

import com.zenlelin.media.RtpPacket;
import com.zenlelin.media.RtpSequenceTracker;
import com.zenlelin.media.RtpSourceState;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtsp.TrackInfo;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.xiph.speex.SpeexEncoder;

/** The RTP depacketizing rules the RTSP relay rests on. */
class RtpDepacketizingTest {

	private static RtpPacket rtp(long timestamp, byte[]... parts) {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		for (byte[] part : parts)
			payload.writeBytes(part);
		RtpPacket packet = new RtpPacket();
		packet.timestamp = timestamp;
		packet.payload = payload.toByteArray();
		return packet;
	}

	private static byte[] b(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			out[i] = (byte) values[i];
		return out;
	}

	private static byte[] bytes(CVHAMF tag) {
		return Arrays.copyOf(tag.m_data.array(), tag.m_data.limit());
	}

	private static long lost(RtpSourceState s) {
		return s.cycles + s.maxSeq - s.baseSeq - s.received;
	}

	@Test
	void sequenceTrackerCountsGapsWrapsAndResyncs() {
		RtpSequenceTracker t = new RtpSequenceTracker();
		for (int seq : new int[] { 100, 101, 102, 106 })
			assertEquals(1, t.updateSeq(seq));
		assertEquals(3, lost(t.state)); // 103..105
		assertEquals(1, t.updateSeq(104)); // late: no wrap
		assertEquals(0, t.state.cycles);
		assertEquals(0, t.updateSeq(20000)); // a jump is refused once,
		assertEquals(1, t.updateSeq(20001)); // then the stream is taken up from there
		assertEquals(20001, t.state.maxSeq);

		RtpSequenceTracker wrap = new RtpSequenceTracker();
		for (int seq : new int[] { 65534, 65535, 0 })
			assertEquals(1, wrap.updateSeq(seq));
		assertEquals(65536, wrap.state.cycles);
		assertEquals(0, lost(wrap.state));
	}

	@Test
	void h264PacketizerSplitsStapAJoinsFuAAndMarksKeyframes() {
		byte[] sps = b(0x67, 0x42, 0xC0, 0x15, 0xD9), pps = b(0x68, 0xCB, 0x8C);
		TrackInfo track = new TrackInfo("96", "H264", "video", 90000, 1);
		Base64.Encoder b64 = Base64.getEncoder();
		track.formatParams = new String[] { "packetization-mode=1",
				"sprop-parameter-sets=" + b64.encodeToString(sps) + "," + b64.encodeToString(pps) };
		H264Packetizer p = new H264Packetizer();
		p.setTrack(track);
		assertArrayEquals(b(0x17, 0, 0, 0, 0, 1, 0x42, 0xC0, 0x15, 0xFF, 0xE1, 0, 5), Arrays.copyOf(bytes(p.getConfigPacket()), 13));

		p.onPacket(rtp(0, b(0x78, 0, 5), sps, b(0, 3), pps), 0); // STAP-A: SPS + PPS
		p.onPacket(rtp(0, b(0x7C, 0x85, 0x88, 0x11)), 0); // FU-A start of an IDR slice
		p.onPacket(rtp(0, b(0x7C, 0x05, 0x22)), 0);
		p.onPacket(rtp(0, b(0x7C, 0x45, 0x33)), 0); // end
		assertNull(p.pollPacket()); // ten frames are held for ordering
		for (int i = 1; i <= 11; i++)
			p.onPacket(rtp(i * 6000, b(0x41, 0x9A, i)), 0); // one P slice a frame, 66 ms apart

		CVHAMF key = p.pollPacket();
		assertArrayEquals(b(0x17, 1, 0, 0, 0, 0, 0, 0, 5, 0x67, 0x42, 0xC0, 0x15, 0xD9, 0, 0, 0, 3, 0x68, 0xCB, 0x8C,
				0, 0, 0, 5, 0x65, 0x88, 0x11, 0x22, 0x33), bytes(key));
		CVHAMF next = p.pollPacket();
		assertArrayEquals(b(0x27, 1, 0, 0, 0, 0, 0, 0, 3, 0x41, 0x9A, 1), bytes(next));
		assertEquals(66, next.m_dwTimestamp);

		p.onPacket(rtp(12 * 6000, b(0x65, 0x88, 12)), 0); // an IDR slice straight after a P slice
		p.onPacket(rtp(13 * 6000, b(0x41, 0x9A, 13)), 0);
		for (int i = 2; i <= 10; i++)
			p.pollPacket();
		assertEquals(0x27, bytes(p.pollPacket())[0]); // the last P frame stays an inter frame
		assertEquals(0x17, bytes(p.pollPacket())[0]); // the IDR frame is the key frame
	}

	@Test
	void g711DecodesKnownSamplesIntoSpeexFramesOf20ms() {
		assertEquals(0, G711Packetizer.ulawDecode((byte) 0xFF));
		assertEquals(32124, G711Packetizer.ulawDecode((byte) 0x80));
		assertEquals(-32124, G711Packetizer.ulawDecode((byte) 0x00));
		assertEquals(8, G711Packetizer.alawDecode((byte) 0xD5));
		assertEquals(-8, G711Packetizer.alawDecode((byte) 0x55));
		assertEquals(32256, G711Packetizer.alawDecode((byte) 0xAA));

		G711Packetizer p = new G711Packetizer();
		p.setTrack(new TrackInfo("0", "PCMU", "audio", 8000, 1));
		p.onPacket(rtp(1000, new byte[200]), 500);
		p.onPacket(rtp(1200, new byte[200]), 525);
		CVHAMF first = p.pollPacket(), second = p.pollPacket();
		assertEquals(0xB2, bytes(first)[0] & 0xFF);
		assertEquals(500, first.m_dwTimestamp);
		assertEquals(520, second.m_dwTimestamp); // sample 160 of the first packet
		assertNull(p.pollPacket());
	}

	/** Code words (base 32 digits) from a G.726 reference encoder fed a 440 Hz sine, with the CRC32 of its decoding. */
	private static final String[] G726_CODES = {
		"01111111112222223301101000333223233000101000032322333031010130033232333300110100303232320330101000002332323030010100002023202030001001303332202033103100030323233330010101300323323330001100013333232020003100133120332002000000013332023020003100003032032033000000012002020333000000000203332300331010300302202030300103000320",
		"73333333314444456711223111775555556712231211775554666711231211775555556772223127176555556611223121777555475771122222777555467571122131771565556677131212177655547661722137117575565516121237261756565667121231177774665767713722627757476516727212116775475767172122162576565526727137167775575177721211157756576612127227515477",
		"f77777777f8bbabcdf24555442fdca9bbcdf245554321dbaabacde23555433fecaaabbde135554421fcab9cbdd124554431fdbaaaccd114546232fdcababcdf225545311ecb9bcbeef35454331edababccef3355434ffebbacaedf23262422fecdadbcef12334413d1dcbdafc1e3344432feebaacddfe34535f32ddbcbaeee115434f31ddbbcbc1d3143434cfeebc92cd3114125c3ceddb2a2e4e5f41f1b1f9c",
		"vfffffffftggjlmoqu47999875vronmmnprv47899865vsonmmnpqv369988751spnmmnoqt267998753tqommnops148898763vronmnopsu569897632roomnnqqv177a7775vupnolopqvv58987752vponnmqqtv47988572vqpnnnpos326788734vtqoooqqq2v5765816turqntnsrvv6486757q4pqnql1puv64a3852v5nsonunvvs672av71vs2mrpprts5367477r1sqtnrosu3516746vt5oosovqvt6457447oq7oo1" };
	private static final long[] G726_CRC32 = { 468748655L, 2935083371L, 3087123466L, 1482189960L };

	@Test
	void g726DecodesReferenceCodesAtEveryRate() {
		for (int bits = 2; bits <= 5; bits++) {
			G726Codec codec = new G726Codec();
			codec.init(bits);
			CRC32 crc = new CRC32();
			for (char c : G726_CODES[bits - 2].toCharArray()) {
				short sample = codec.decode(Character.digit(c, 32));
				crc.update(b(sample, sample >> 8));
			}
			assertEquals(G726_CRC32[bits - 2], crc.getValue(), "G726-" + bits * 8);
		}
	}

	@Test
	void speexPacketizerUnpacksG726LowBitsFirstAndStampsFramesBySample() {
		String codes = G726_CODES[2]; // G726-32: two code words a byte, the first in the low bits
		byte[] packed = new byte[codes.length() / 2];
		for (int i = 0; i < packed.length; i++)
			packed[i] = (byte) (Character.digit(codes.charAt(2 * i), 32) | Character.digit(codes.charAt(2 * i + 1), 32) << 4);
		SpeexAudioPacketizer p = new SpeexAudioPacketizer();
		p.setTrack(new TrackInfo("97", "G726-32", "audio", 8000, 1));
		for (int at = 0; at < packed.length; at += 50) // 100 samples a packet, so frames start inside packets
			p.onPacket(rtp(at * 2, Arrays.copyOfRange(packed, at, Math.min(at + 50, packed.length))), 0);

		G726Codec codec = new G726Codec();
		codec.init(4);
		SpeexEncoder speex = new SpeexEncoder();
		speex.init(1, 10, 16000, 1);
		byte[] pcm = new byte[640];
		for (int frame = 0; frame < 2; frame++) {
			for (int i = 0; i < 160; i++) {
				short s = codec.decode(Character.digit(codes.charAt(frame * 160 + i), 32));
				pcm[4 * i] = pcm[4 * i + 2] = (byte) s;
				pcm[4 * i + 1] = pcm[4 * i + 3] = (byte) (s >> 8);
			}
			speex.processData(pcm, 0, pcm.length);
			byte[] expected = new byte[1 + speex.getProcessedDataByteSize()];
			speex.getProcessedData(expected, 1);
			expected[0] = (byte) 0xB2;
			CVHAMF tag = p.pollPacket();
			assertArrayEquals(expected, bytes(tag));
			assertEquals(frame * 20, tag.m_dwTimestamp);
		}
		assertNull(p.pollPacket());
	}
}

package com.zenlelin.rtmp.encoder;

import static com.zenlelin.TestProcesses.run;
import static org.junit.jupiter.api.Assertions.*;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.FlvRecorder;
import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.rtmp.codec.CCodecAudioAAC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The video encoders as ScreenStreamer drives them and the audio encoders as AudioCaptureThread2 does; each stream is
 * written to FLV by FlvRecorder and decoded by ffmpeg.
 */
class EncoderTest {
	static final int W = 100, H = 70;

	@TempDir
	Path dir;

	static void record(FlvRecorder flv, int type, long timestamp, byte first, ByteBuffer payload) {
		CVHAMF tag = new CVHAMF();
		tag.m_bType = (short) type;
		tag.m_dwTimestamp = timestamp;
		tag.m_data = ByteBuffer.allocate(payload.remaining() + 1);
		tag.m_data.put(first);
		tag.m_data.put(payload);
		tag.m_data.flip();
		flv.recordTag(tag, 0);
	}

	/** Colour bars over a grey ramp, with one box moved in the second frame. */
	static int[] picture(int boxX) {
		int[] bars = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xffffff, 0x000000, 0x993366 };
		int[] pixels = new int[W * H];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				pixels[y * W + x] = 0xff000000 | (y < 40 ? bars[x * bars.length / W] : (x * 2) * 0x010101);
		for (int y = 45; y < 60; y++)
			for (int x = boxX; x < boxX + 12; x++)
				pixels[y * W + x] = 0xff3366cc;
		return pixels;
	}

	@ParameterizedTest
	@ValueSource(strings = { "svc1", "svc2" })
	void screenVideoFramesDecodeToTheirPictures(String codec) throws Exception {
		// full colour for svc1, 15-bit colour for svc2: what is left is each codec's own rounding
		boolean svc1 = codec.equals("svc1");
		EncoderOptions encoder = svc1 ? new Svc1Encoder() : new Svc2Encoder();
		int loss = svc1 ? 0 : 8;
		assertEquals(0, encoder.configure(W, H, 200, "keyint:10000&bitrate:400&bl:3,3&zrate:9&bits:" + (svc1 ? 8 : 5)));
		assertEquals(0, encoder.getFlags() & 1, "RGB input");
		String path = dir.resolve(codec + ".flv").toString();
		FlvRecorder flv = new FlvRecorder();
		flv.setPath(path);
		int[][] frames = { picture(10), picture(80) };
		long[] status = new long[2];
		for (int i = 0; i < 2; i++) {
			long time = i * 200;
			assertEquals(RtmpClient.STATUS_OK, encoder.prepareFrame(time));
			assertEquals(0, encoder.encodeFrame(frames[i].clone(), 0, time, 0));
			status[i] = encoder.getStatus();
			record(flv, 9, encoder.getTimestamp(), (byte) ((status[i] << 4) | encoder.getCodecId()), encoder.getBuffer());
		}
		flv.close();
		assertArrayEquals(new long[] { 1, 2 }, status, "a keyframe, then a frame of the changed blocks");
		assertEquals(svc1 ? 3 : 6, encoder.getCodecId());

		byte[] rgb = run("ffmpeg", "-v", "error", "-i", path, "-fps_mode", "passthrough", "-f", "rawvideo",
				"-pix_fmt", "rgb24", "-");
		assertEquals(2 * W * H * 3, rgb.length);
		for (int i = 0; i < 2; i++)
			for (int p = 0; p < W * H; p++)
				for (int c = 0; c < 3; c++) {
					int want = (frames[i][p] >> (16 - 8 * c)) & 0xff, got = rgb[(i * W * H + p) * 3 + c] & 0xff;
					assertTrue(Math.abs(want - got) <= loss, codec + " frame " + i + " pixel " + p + ": " + got);
				}
	}

	@Test
	void svc2NoiseInTheLargestBlocksDecodesToItsPicture() throws Exception {
		int side = 256;
		int[] noise = new Random(1).ints(side * side).map(c -> 0xff000000 | c).toArray();
		EncoderOptions encoder = new Svc2Encoder();
		assertEquals(0, encoder.configure(side, side, 200, "bl:15,15&bits:5"));
		String path = dir.resolve("noise.flv").toString();
		FlvRecorder flv = new FlvRecorder();
		flv.setPath(path);
		assertEquals(0, encoder.encodeFrame(noise.clone(), 0, 0, 0));
		record(flv, 9, 0, (byte) ((encoder.getStatus() << 4) | encoder.getCodecId()), encoder.getBuffer());
		flv.close();
		byte[] rgb = run("ffmpeg", "-v", "error", "-i", path, "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
		assertEquals(side * side * 3, rgb.length);
		for (int p = 0; p < side * side; p++)
			for (int c = 0; c < 3; c++)
				assertTrue(Math.abs(((noise[p] >> (16 - 8 * c)) & 0xff) - (rgb[p * 3 + c] & 0xff)) <= 8, "pixel " + p);
	}

	@ParameterizedTest
	@ValueSource(strings = { "svc1", "svc2" })
	void aFrameOverTheBitrateHoldsBackTheNext(String codec) {
		EncoderOptions encoder = codec.equals("svc1") ? new Svc1Encoder() : new Svc2Encoder();
		encoder.configure(W, H, 200, "bitrate:1&bbuf:0");
		assertEquals(RtmpClient.STATUS_OK, encoder.prepareFrame(0));
		encoder.encodeFrame(picture(10), 0, 0, 0);
		assertEquals(RtmpClient.STATUS_PENDING, encoder.prepareFrame(200));
	}

	/** Encodes 16-bit PCM frames of tones as AudioCaptureThread2 does and returns what ffmpeg decodes. */
	short[] audio(Encoder codec, int rate, int channels, String options, double... tones) throws Exception {
		int[] rates = { rate, channels, 16, 0 };
		assertEquals(RtmpClient.STATUS_OK, codec.init(rates, options));
		assertEquals(rate, rates[0]);
		assertTrue(rates[3] > 0, "data rate");
		int rateIndex = rate == 44100 ? 3 : 0;
		int codecId = codec.getCodecId();
		byte header = (byte) ((codecId << 4) | (rateIndex << 2) | 0b10 | (channels == 2 ? 1 : 0)
				| (codecId == 10 ? 0b1111 : 0));
		String path = dir.resolve(codecId + ".flv").toString();
		FlvRecorder flv = new FlvRecorder();
		flv.setPath(path);
		ByteBuffer config = codec.getOutput();
		if (config != null)
			record(flv, 8, 0, header, config);
		byte[] frame = new byte[codec.getFrameSize() * channels * 2];
		ByteBuffer pcm = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
		long total = 0;
		while (total < rate) {
			for (int n = 0; n < frame.length / 2; n++)
				pcm.putShort(2 * n, (short) (8000 * Math.sin(2 * Math.PI * tones[n % channels] * (total + n / channels)
						/ rate)));
			codec.encode(frame, total * 1000 / rate);
			long timestamp = codec.getTimestamp();
			ByteBuffer output = codec.getOutput();
			if (output != null)
				record(flv, 8, timestamp, header, output);
			total += frame.length / 2 / channels;
		}
		flv.close();
		byte[] raw = run("ffmpeg", "-v", "error", "-i", path, "-f", "s16le", "-ac", "" + channels, "-ar", "" + rate,
				"-");
		short[] samples = new short[raw.length / 2];
		ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		assertTrue(samples.length > rate * channels * 3 / 4, "decoded " + samples.length);
		return samples;
	}

	/** Strength of a tone in one channel: the Goertzel power over 8192 samples from the middle, relative to all. */
	static double share(short[] s, int channels, int channel, int rate, double tone) {
		int n = 8192, start = (s.length / channels - n) / 2;
		double w = 2 * Math.PI * tone / rate, s1 = 0, s2 = 0, all = 0;
		for (int i = 0; i < n; i++) {
			double x = s[(start + i) * channels + channel], s0 = x + 2 * Math.cos(w) * s1 - s2;
			s2 = s1;
			s1 = s0;
			all += x * x;
		}
		return (s1 * s1 + s2 * s2 - 2 * Math.cos(w) * s1 * s2) / (n / 2.0) / all;
	}

	@Test
	void speexFramesDecodeToTheirTone() throws Exception {
		short[] s = audio(new SpeexAudioEncoder(), 16000, 1, "q:6", 1000);
		assertTrue(share(s, 1, 0, 16000, 1000) > 0.8, "1000 Hz");
		assertTrue(share(s, 1, 0, 16000, 1300) < 0.1, "not 1300 Hz");
	}

	@Test
	void aacFramesDecodeToTheToneOfEachChannel() throws Exception {
		short[] s = audio(new CCodecAudioAAC(), 44100, 2, null, 1000, 1500);
		assertTrue(share(s, 2, 0, 44100, 1000) > 0.95, "left 1000 Hz");
		assertTrue(share(s, 2, 1, 44100, 1500) > 0.95, "right 1500 Hz");
		assertTrue(share(s, 2, 0, 44100, 1500) < 0.01, "left not 1500 Hz");
	}
}

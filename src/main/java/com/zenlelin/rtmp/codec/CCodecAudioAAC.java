package com.zenlelin.rtmp.codec;

import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.rtmp.encoder.Encoder;

import java.nio.ByteBuffer;

/**
 * AAC-LC encoder for FLV audio (codec id 10), 1024 samples of 16-bit PCM a frame and channel. The first output
 * after init is the AudioSpecificConfig behind AACPacketType 0, each later one a raw frame behind AACPacketType 1,
 * as FLV carries them. Long blocks with the sine window only. Each channel of a frame takes one scale factor, the
 * finest whose frame fits 64 kbit/s a channel; bands that quantize to zero go in the zero codebook, the others in
 * the escape codebook (11), which holds any value.
 */
public class CCodecAudioAAC extends Encoder {

	/** Sampling frequencies by their index in the AudioSpecificConfig. */
	protected static final int[] RATES = {
		96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000
	};

	/** Scale factor band offsets of a long window (ISO/IEC 14496-3, by sampling frequency). */
	protected static final short[] SWB_48 = {
		0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 48, 56, 64, 72, 80,
		88, 96, 108, 120, 132, 144, 160, 176, 196, 216, 240, 264, 292, 320, 352, 384,
		416, 448, 480, 512, 544, 576, 608, 640, 672, 704, 736, 768, 800, 832, 864, 896,
		928, 1024
	};
	protected static final short[] SWB_32 = {
		0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 48, 56, 64, 72, 80,
		88, 96, 108, 120, 132, 144, 160, 176, 196, 216, 240, 264, 292, 320, 352, 384,
		416, 448, 480, 512, 544, 576, 608, 640, 672, 704, 736, 768, 800, 832, 864, 896,
		928, 960, 992, 1024
	};
	protected static final short[] SWB_24 = {
		0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 52, 60, 68, 76,
		84, 92, 100, 108, 116, 124, 136, 148, 160, 172, 188, 204, 220, 240, 260, 284,
		308, 336, 364, 396, 432, 468, 508, 552, 600, 652, 704, 768, 832, 896, 960, 1024
	};
	protected static final short[] SWB_16 = {
		0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 80, 88, 100, 112, 124, 136,
		148, 160, 172, 184, 196, 212, 228, 244, 260, 280, 300, 320, 344, 368, 396, 424,
		456, 492, 532, 572, 616, 664, 716, 772, 832, 896, 960, 1024
	};
	protected static final short[] SWB_8 = {
		0, 12, 24, 36, 48, 60, 72, 84, 96, 108, 120, 132, 144, 156, 172, 188,
		204, 220, 236, 252, 268, 288, 308, 328, 348, 372, 396, 420, 448, 476, 508, 544,
		580, 620, 664, 712, 764, 820, 880, 944, 1024
	};
	/** The band offsets by frequency index; null for the rates above 48 kHz, which are not held. */
	protected static final short[][] BANDS = {
		null, null, null, SWB_48, SWB_48, SWB_32, SWB_24, SWB_24, SWB_16, SWB_16, SWB_16, SWB_8
	};

	/** Spectrum codebook 11, indexed by 17 * |y| + |z| (16 stands for an escape): code lengths, then codes. */
	protected static final byte[] CB11_BITS = {
		4, 5, 6, 7, 8, 8, 9, 10, 10, 10, 11, 11, 12, 11, 12, 12, 10,
		5, 4, 5, 6, 7, 7, 8, 8, 9, 9, 9, 10, 10, 10, 10, 11, 8,
		6, 5, 5, 6, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10, 10, 8,
		7, 6, 6, 6, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10, 10, 8,
		8, 7, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 10, 10, 10, 10, 8,
		8, 7, 7, 7, 7, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 8,
		9, 8, 8, 8, 8, 8, 8, 8, 9, 9, 9, 10, 10, 10, 10, 10, 8,
		9, 8, 8, 8, 8, 8, 8, 9, 9, 9, 10, 10, 10, 10, 10, 10, 8,
		10, 9, 8, 8, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 11, 8,
		10, 9, 9, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 11, 11, 8,
		11, 9, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10, 11, 10, 11, 11, 8,
		11, 10, 9, 9, 10, 9, 10, 10, 10, 10, 10, 11, 11, 11, 11, 11, 8,
		11, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 11, 11, 11, 11, 11, 9,
		11, 10, 9, 9, 10, 10, 10, 10, 10, 10, 11, 11, 11, 11, 11, 11, 9,
		11, 10, 10, 10, 10, 10, 10, 10, 10, 10, 11, 11, 11, 11, 11, 11, 9,
		12, 10, 10, 10, 10, 10, 10, 10, 11, 11, 11, 11, 11, 11, 12, 12, 9,
		9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9, 5,
	};
	protected static final short[] CB11_CODES = {
		0, 6, 25, 61, 156, 198, 423, 912, 962, 991, 2022, 2035, 4091, 2028, 4090, 4094, 910,
		5, 1, 8, 20, 55, 66, 146, 175, 401, 421, 437, 926, 960, 930, 973, 2006, 174,
		23, 7, 9, 24, 57, 64, 142, 163, 184, 409, 428, 449, 945, 918, 958, 970, 157,
		60, 21, 22, 26, 59, 68, 145, 165, 190, 406, 430, 441, 929, 913, 933, 981, 148,
		154, 54, 56, 58, 65, 140, 155, 176, 195, 414, 427, 444, 927, 911, 937, 975, 147,
		191, 62, 63, 67, 69, 158, 167, 185, 404, 418, 442, 451, 934, 935, 955, 980, 159,
		416, 143, 141, 144, 152, 166, 182, 196, 415, 431, 447, 921, 959, 948, 969, 999, 168,
		438, 171, 164, 170, 178, 194, 197, 408, 420, 440, 908, 932, 964, 966, 989, 1000, 173,
		943, 402, 189, 188, 398, 407, 410, 419, 433, 909, 920, 951, 979, 977, 987, 2013, 180,
		990, 425, 411, 412, 417, 426, 429, 435, 907, 946, 952, 974, 993, 992, 2002, 2021, 183,
		2019, 443, 424, 422, 432, 434, 439, 923, 922, 954, 949, 982, 2007, 996, 2008, 2026, 186,
		2024, 928, 445, 436, 906, 452, 914, 938, 944, 956, 983, 2004, 2012, 2011, 2005, 2032, 193,
		2043, 968, 931, 917, 925, 940, 942, 965, 984, 994, 998, 2020, 2023, 2016, 2025, 2039, 400,
		2034, 915, 446, 448, 916, 919, 941, 963, 961, 978, 2010, 2009, 2015, 2027, 2036, 2042, 405,
		2040, 957, 924, 939, 936, 947, 953, 976, 995, 997, 2018, 2014, 2029, 2033, 2041, 2044, 403,
		4093, 988, 950, 967, 972, 971, 985, 986, 2003, 2017, 2030, 2031, 2037, 2038, 4092, 4095, 413,
		450, 181, 161, 150, 151, 149, 153, 160, 162, 172, 169, 177, 179, 187, 192, 399, 4,
	};

	protected int channels = 0;
	protected short[] bands = null;
	/** Bits that one channel of a frame may take. */
	protected int frameBits = 0;
	protected double[] window = new double[2048];
	/** The last block of each channel, the first half of the next transform. */
	protected double[][] previous = null;
	protected double[] block = new double[2048];
	protected double[] spectrum = new double[1024];
	protected int[] quant = new int[1024];
	protected double[] re = new double[512];
	protected double[] im = new double[512];
	/** The frame being written, and its length in bits; while frame is null, put only counts. */
	protected byte[] frame = null;
	protected int bitPos = 0;
	protected ByteBuffer output = null;
	protected long timestamp = 0;
	protected long lastInput = -1;

	@Override
	public long init(int[] params, String options) {
		int index = 0;
		while (index < RATES.length && RATES[index] != params[0]) index++;
		if (index == RATES.length || BANDS[index] == null) return RtmpClient.ERROR_BAD_STATE;
		channels = params[1];
		params[2] = 16;
		bands = BANDS[index];
		// 64 kbit/s a channel, within the 6144 bits that a channel of a frame may take
		frameBits = Math.min(64000 * 1024 / params[0], 6000);
		params[3] = frameBits * params[0] / 1024 * channels;
		previous = new double[channels][1024];
		for (int n = 0; n < 2048; n++) window[n] = Math.sin(Math.PI / 2048 * (n + 0.5));
		lastInput = -1;
		// AudioSpecificConfig: object type 2 (LC), frequency index, channel configuration, 1024-sample frames
		output = ByteBuffer.wrap(new byte[] {
			0, (byte) (0x10 | (index >> 1)), (byte) (((index & 1) << 7) | (channels << 3)) });
		return RtmpClient.STATUS_OK;
	}

	@Override
	public int getFrameSize() {
		return 1024;
	}

	/**
	 * Encodes one block of interleaved 16-bit little-endian samples. A frame covers this block and the one before
	 * it, and decodes to the one before, so it carries that block's timestamp.
	 */
	@Override
	public long encode(byte[] data, long timestamp) {
		frame = new byte[channels * 768 + 8];
		bitPos = 0;
		// a single channel element, or a channel pair whose channels each have their own ics_info
		put(channels == 2 ? 1 : 0, 3);
		put(0, 4);
		if (channels == 2) put(0, 1);
		for (int c = 0; c < channels; c++) {
			for (int n = 0; n < 1024; n++) {
				int at = 2 * (n * channels + c);
				double sample = at + 1 < data.length ? (short) ((data[at + 1] << 8) | (data[at] & 0xff)) : 0;
				block[n] = previous[c][n];
				block[1024 + n] = sample;
				previous[c][n] = sample;
			}
			mdct();
			// the smallest scale factor, so the finest steps, whose channel stays within frameBits
			int low = 0, high = 255;
			while (low < high) {
				int middle = (low + high) / 2;
				if (channelBits(middle) <= frameBits) high = middle;
				else low = middle + 1;
			}
			channel(low);
		}
		put(7, 3);
		int size = (bitPos + 7) / 8;
		output = ByteBuffer.allocate(size + 1);
		output.put((byte) 1);
		output.put(frame, 0, size);
		output.flip();
		this.timestamp = lastInput < 0 ? timestamp : lastInput;
		lastInput = timestamp;
		return data.length;
	}

	/** The pending output, once: the AudioSpecificConfig after init, then the frame of the last encode. */
	@Override
	public ByteBuffer getOutput() {
		ByteBuffer pending = output;
		output = null;
		return pending;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public int getCodecId() {
		return 10;
	}

	protected void put(int value, int count) {
		if (frame != null) {
			for (int i = count - 1, at = bitPos; i >= 0; i--, at++) {
				if (((value >> i) & 1) != 0) frame[at >> 3] |= (byte) (0x80 >> (at & 7));
			}
		}
		bitPos += count;
	}

	/** Bits that channel(scale) would write, or Integer.MAX_VALUE where a value passes the escape range. */
	protected int channelBits(int scale) {
		byte[] written = frame;
		int start = bitPos;
		frame = null;
		boolean fits = channel(scale);
		int bits = bitPos - start;
		frame = written;
		bitPos = start;
		return fits ? bits : Integer.MAX_VALUE;
	}

	/**
	 * Writes the individual_channel_stream of the spectrum with one scale factor, which is also the global gain.
	 * Returns false, having written nothing, when a quantized value is above 8191.
	 */
	protected boolean channel(int scale) {
		double step = Math.pow(2, (scale - 100) / 4.0);
		int used = 0;
		for (int k = 0; k < 1024; k++) {
			double q = Math.pow(Math.abs(spectrum[k]) / step, 0.75) + 0.4054;
			if (q >= 8192) return false;
			quant[k] = spectrum[k] < 0 ? -(int) q : (int) q;
		}
		// max_sfb: bands up to the last one with a value
		for (int b = 0; b < bands.length - 1; b++) {
			for (int k = bands[b]; k < bands[b + 1]; k++) {
				if (quant[k] != 0) { used = b + 1; break; }
			}
		}
		put(scale, 8);
		// ics_info: long window, sine shape, max_sfb, no prediction
		put(0, 4);
		put(used, 6);
		put(0, 1);
		// sections: runs of bands that are all zero (codebook 0) or not (codebook 11)
		for (int b = 0; b < used; ) {
			boolean zero = zeroBand(b);
			int end = b + 1;
			while (end < used && zeroBand(end) == zero) end++;
			put(zero ? 0 : 11, 4);
			int length = end - b;
			for (; length >= 31; length -= 31) put(31, 5);
			put(length, 5);
			b = end;
		}
		// scale factors: each the same as the global gain
		for (int b = 0; b < used; b++) {
			if (!zeroBand(b)) put(0, 1);
		}
		// no pulse, TNS or gain control data
		put(0, 3);
		for (int b = 0; b < used; b++) {
			if (zeroBand(b)) continue;
			for (int k = bands[b]; k < bands[b + 1]; k += 2) {
				int y = Math.abs(quant[k]), z = Math.abs(quant[k + 1]);
				int index = 17 * Math.min(y, 16) + Math.min(z, 16);
				put(CB11_CODES[index], CB11_BITS[index]);
				if (y != 0) put(quant[k] < 0 ? 1 : 0, 1);
				if (z != 0) put(quant[k + 1] < 0 ? 1 : 0, 1);
				if (y >= 16) escape(y);
				if (z >= 16) escape(z);
			}
		}
		return true;
	}

	protected boolean zeroBand(int b) {
		for (int k = bands[b]; k < bands[b + 1]; k++) {
			if (quant[k] != 0) return false;
		}
		return true;
	}

	/** An escaped value v (16..8191): N-4 one bits and a zero, N = floor(log2 v), then the N low bits of v. */
	protected void escape(int value) {
		int n = 31 - Integer.numberOfLeadingZeros(value);
		put((1 << (n - 3)) - 2, n - 3);
		put(value - (1 << n), n);
	}

	/**
	 * The MDCT of the windowed block as AAC defines it, X[k] = 2 * sum x[n] w[n] cos(2 pi / 2048 (n + 512.5)(k + 0.5)):
	 * the block folded to 1024 values, then their DCT-IV through a 512-point complex FFT.
	 */
	protected void mdct() {
		double[] v = new double[1024];
		for (int n = 0; n < 2048; n++) block[n] *= window[n];
		for (int n = 0; n < 512; n++) {
			v[n] = -block[1535 - n] - block[1536 + n];
			v[512 + n] = block[n] - block[1023 - n];
		}
		for (int m = 0; m < 512; m++) {
			double angle = -Math.PI * (m + 0.25) / 1024, a = v[2 * m], b = v[1023 - 2 * m];
			re[m] = a * Math.cos(angle) - b * Math.sin(angle);
			im[m] = a * Math.sin(angle) + b * Math.cos(angle);
		}
		fft(re, im);
		for (int m = 0; m < 512; m++) {
			double angle = -Math.PI * m / 1024;
			spectrum[2 * m] = 2 * (re[m] * Math.cos(angle) - im[m] * Math.sin(angle));
			spectrum[1023 - 2 * m] = -2 * (re[m] * Math.sin(angle) + im[m] * Math.cos(angle));
		}
	}

	/** In-place radix-2 FFT, exp(-i...) kernel; the length is a power of two. */
	protected static void fft(double[] re, double[] im) {
		int n = re.length;
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1) j ^= bit;
			j ^= bit;
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		for (int length = 2; length <= n; length <<= 1) {
			for (int k = 0; k < length / 2; k++) {
				double wr = Math.cos(-2 * Math.PI * k / length), wi = Math.sin(-2 * Math.PI * k / length);
				for (int i = k; i < n; i += length) {
					int j = i + length / 2;
					double xr = re[j] * wr - im[j] * wi, xi = re[j] * wi + im[j] * wr;
					re[j] = re[i] - xr;
					im[j] = im[i] - xi;
					re[i] += xr;
					im[i] += xi;
				}
			}
		}
	}
}

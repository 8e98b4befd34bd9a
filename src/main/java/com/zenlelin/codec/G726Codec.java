package com.zenlelin.codec;

/**
 * G.726 ADPCM decoder (ITU-T G.726, 16, 24, 32 and 40 kbit/s) to 16-bit linear PCM. init takes the
 * code word size in bits (2 to 5); decode takes one code word and returns one sample. The state
 * follows the standard's fixed-point arithmetic: the scale factor, the two-pole six-zero predictor,
 * the adaptation speed control and the tone and transition detectors.
 */
public class G726Codec
{
	// Per rate, indexed by the code word magnitude |I|: the inverse quantizer's log2 output (x128),
	// the scale factor multiplier W (x16) and the speed control function F.
	private static final int[][] DQLN = {
		{ 116, 365 },
		{ -2048, 135, 273, 373 },
		{ -2048, 4, 135, 213, 273, 323, 373, 425 },
		{ -2048, -66, 28, 104, 169, 224, 274, 318, 358, 395, 429, 459, 488, 514, 539, 566 } };
	private static final int[][] W = {
		{ -22, 439 },
		{ -4, 30, 137, 582 },
		{ -12, 18, 41, 64, 112, 198, 355, 1122 },
		{ 14, 14, 24, 39, 40, 41, 58, 100, 141, 179, 219, 280, 358, 440, 529, 696 } };
	private static final int[][] F = {
		{ 0, 7 },
		{ 0, 1, 2, 7 },
		{ 0, 0, 0, 1, 1, 1, 3, 7 },
		{ 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 3, 4, 5, 6, 6 } };

	private int bits = 4;
	private int yl, yu, dms, dml, ap, td;
	private int a1, a2, pk1, pk2;
	private int[] b = new int[6];
	// quantized differences and reconstructed signals in the standard's float format:
	// sign << 10 | exponent << 6 | mantissa
	private int[] dq = new int[6];
	private int sr1, sr2;

	public G726Codec()
	{
		init(4);
	}

	/**
	 * Resets the state for code words of the given size: 2, 3, 4 or 5 bits (16 to 40 kbit/s).
	 */
	public void init(int bits)
	{
		this.bits = bits;
		yl = 34816;
		yu = 544;
		dms = dml = ap = td = 0;
		a1 = a2 = pk1 = pk2 = 0;
		for (int i = 0; i < 6; i++) {
			b[i] = 0;
			dq[i] = 32;
		}
		sr1 = sr2 = 32;
	}

	public short decode(int code)
	{
		int rate = bits - 2;
		code &= (1 << bits) - 1;
		boolean negative = (code >> (bits - 1)) != 0;
		int magnitude = negative ? ((1 << bits) - 1 - code) : code;

		// predictor
		int sezi = 0;
		for (int i = 0; i < 6; i++)
			sezi += fmult(b[i], dq[i]);
		sezi = (short) sezi;
		int sei = (short) (sezi + fmult(a1, sr1) + fmult(a2, sr2));
		int sez = sezi >> 1;
		int se = sei >> 1;

		// scale factor: a mix of the unlocked and the locked one
		int al = ap >= 256 ? 64 : ap >> 2;
		int dif = yu - (yl >> 6);
		int y = (yl >> 6) + (dif < 0 ? -((-dif * al) >> 6) : (dif * al) >> 6);

		// inverse quantizer
		int dql = (DQLN[rate][magnitude] + (y >> 2)) & 4095;
		int dqmag = (dql >> 11) != 0 ? 0 : ((128 + (dql & 127)) << 7) >> (14 - ((dql >> 7) & 15));
		int dqv = negative ? -dqmag : dqmag;

		int sr = (short) (se + dqv);
		int dqsez = (short) (sez + dqv);

		// transition detector, from the locked scale factor before its update
		int ylint = yl >> 15;
		int thr = ylint > 9 ? 31 << 10 : (32 + ((yl >> 10) & 31)) << ylint;
		boolean tr = td == 1 && dqmag > ((thr + (thr >> 1)) >> 1);

		// scale factor update
		yu = Math.max(544, Math.min(5120, y + (((W[rate][magnitude] << 5) - y) >> 5)));
		yl += yu + ((-yl) >> 6);

		// predictor coefficients
		int pk0 = dqsez < 0 ? 1 : 0;
		boolean sigpk = dqsez == 0;
		int a2p = a2;
		if (tr) {
			a1 = a2 = 0;
			for (int i = 0; i < 6; i++)
				b[i] = 0;
		} else {
			int fa1 = Math.max(-8191, Math.min(8191, a1)) << 2;
			int fa = (pk0 ^ pk1) != 0 ? fa1 : -fa1;
			int uga2 = sigpk ? 0 : (((pk0 ^ pk2) != 0 ? -16384 : 16384) + fa) >> 7;
			a2p = Math.max(-12288, Math.min(12288, a2 + uga2 - (a2 >> 7)));
			int uga1 = sigpk ? 0 : ((pk0 ^ pk1) != 0 ? -192 : 192);
			int limit = 15360 - a2p;
			a1 = Math.max(-limit, Math.min(limit, a1 + uga1 - (a1 >> 8)));
			a2 = a2p;
			for (int i = 0; i < 6; i++) {
				int ugb = dqmag == 0 ? 0 : (negative == ((dq[i] >> 10) != 0) ? 128 : -128);
				b[i] += ugb - (b[i] >> (bits == 5 ? 9 : 8));
			}
		}

		// delay lines
		System.arraycopy(dq, 0, dq, 1, 5);
		dq[0] = toFloat(dqmag, negative);
		sr2 = sr1;
		sr1 = toFloat(Math.abs(sr) & 32767, sr < 0);
		pk2 = pk1;
		pk1 = pk0;

		// tone detector
		boolean tdp = a2p < -11776;
		td = (tdp && !tr) ? 1 : 0;

		// adaptation speed control
		int fi = F[rate][magnitude];
		dms += ((fi << 9) - dms) >> 5;
		dml += ((fi << 11) - dml) >> 7;
		int ax = (y >= 1536 && Math.abs((dms << 2) - dml) < (dml >> 3) && !tdp) ? 0 : 1;
		ap = tr ? 256 : ap + (((ax << 9) - ap) >> 4);

		return (short) Math.max(-32768, Math.min(32767, sr << 2));
	}

	private static int toFloat(int mag, boolean negative)
	{
		int exp = 32 - Integer.numberOfLeadingZeros(mag);
		int mant = mag == 0 ? 32 : (mag << 6) >> exp;
		return (negative ? 1024 : 0) + (exp << 6) + mant;
	}

	/**
	 * A predictor coefficient (16-bit, two's complement) times a float-format value.
	 */
	private static int fmult(int coefficient, int value)
	{
		int an = coefficient >> 2;
		int anmag = an > 0 ? an : (-an) & 8191;
		int anexp = 32 - Integer.numberOfLeadingZeros(anmag);
		int anmant = anmag == 0 ? 32 : anexp >= 6 ? anmag >> (anexp - 6) : anmag << (6 - anexp);
		int wexp = anexp + ((value >> 6) & 15) - 19;
		int wmant = (anmant * (value & 63) + 48) >> 4;
		int mag = wexp >= 0 ? (wmant << wexp) & 32767 : wmant >> -wexp;
		return ((an < 0) != ((value >> 10) != 0)) ? -mag : mag;
	}
}

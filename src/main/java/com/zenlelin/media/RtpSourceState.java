package com.zenlelin.media;

/**
 * Fields are long so unsigned 32-bit values stay non-negative. probation starts at 1, so new
 * sources begin on probation.
 */
public class RtpSourceState {

	public long /* u_int16_t */maxSeq = 0;
	public long /* u_int32_t */cycles = 0;
	public long /* u_int32_t */baseSeq = 0;
	public long /* u_int32_t */badSeq = 0;
	public int probation = 1;
	public long /* u_int32_t */received = 0;
	public long /* u_int32_t */expectedPrior = 0;
	public long /* u_int32_t */receivedPrior = 0;
	public long /* u_int32_t */transit;
	public long /* u_int32_t */jitter = 0;
}

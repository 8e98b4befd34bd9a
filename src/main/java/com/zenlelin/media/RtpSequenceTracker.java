package com.zenlelin.media;

public class RtpSequenceTracker {
	public long ssrc = 0;
	public int cycles = 0;
	public long lastSrTimestamp = Long.MIN_VALUE;
	public long lastSrArrivalMillis = 0;
	public int bytesReceived = 0;
	public int bytesAtLastReport = 0;
	public int prevSeq = 0;

	public RtpSourceState state = new RtpSourceState();
	private static int seqModulus;
	static {
		seqModulus = (1 << 16);
	}

	/**
	 * baseSeq is one below sequence, so this packet is counted as expected.
	 */
	public void reset(int sequence) {
		state.maxSeq = sequence;
		state.cycles = 0;
		state.baseSeq = sequence - 1;
		state.badSeq = seqModulus + 1; // so seq == badSeq is false
		state.received = 0;
		state.expectedPrior = 0;
		state.receivedPrior = 0;
		state.jitter = 0;
		state.transit = 0;
	}

	public int updateSeq(int aSeq) {
		// Udelta is reduced modulo 65536, so an older sequence falls in the reordered range at the top.
		int Udelta = (int) ((aSeq - state.maxSeq) & (seqModulus - 1));

		if (state.probation != 0) {
			/*
			 * Source is on probation until enough packets with
			 * sequential sequence numbers have been received.
			 */
			if (aSeq == state.maxSeq + 1) {
				// Each consecutive packet shortens probation. When it reaches zero, state is reset
				// and this packet is counted as the first received.
				state.probation--;
				state.maxSeq = aSeq;
				if (state.probation == 0) {
					reset(aSeq);
					state.received++;
					return 1;
				}
			} else {
				state.probation = 1;
				state.maxSeq = aSeq;
			}
		} else if (Udelta < 3000) {
			/* in order, with permissible gap */
			if (aSeq < state.maxSeq) {
				/*
				 * sequence number wrapped: count another 64K cycle.
				 */
				state.cycles += seqModulus;
			}
			state.maxSeq = aSeq;
		} else if (Udelta <= seqModulus - 100) {
			/* the sequence number made a very large jump */
			if (aSeq == state.badSeq) {
				/*
				 * Two sequential packets -- assume that the other side restarted
				 * without telling us so just re-sync (i.e., pretend this was the
				 * first packet).
				 */
				reset(aSeq);
			}
			else {
				// Remembers the next sequence. If that sequence follows, the state is
				// resynchronised; otherwise the packet is rejected with 0. 65535 wraps to 0.
				state.badSeq = (aSeq + 1) & (seqModulus - 1);
				return 0;
			}
		} else {
			/* duplicate or reordered packet */
		}
		state.received++;
		return 1;
	}

	public void updateJitter(long stamp, long now) {
		long transit = now - stamp;
		long lastTransit = state.transit;
		int d = Math.abs((int) (transit - lastTransit));
		state.transit = transit;
		// Any call where the previous transit is 0 only records transit, including the first call
		// after reset.
		if (lastTransit == 0)
			return;
		// jitter holds 16 times the smoothed deviation. From 0, a d of 160 gives 160, and a second
		// d of 160 gives 160 + 160 - 10 = 310.
		state.jitter += d - ((int) ((state.jitter + 8) >> 4));
	}
}

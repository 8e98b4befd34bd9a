package com.zenlelin.codec;

import java.util.Comparator;

/**
 * Orders frame timestamps (Long, milliseconds) from the earliest. The H.264 packetizers sort the
 * presentation times of their buffered frames with it to get the decoding times.
 */
public class TimestampComparator implements Comparator<Long> {

	public int compare(Long a, Long b) {
		return Long.compare(a.longValue(), b.longValue());
	}
}

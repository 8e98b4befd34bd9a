/*
 * Pairs a growable list of CVHAMF packets with one separate CVHAMF.
 */
package com.zenlelin.rtmp;

import java.util.ArrayList;

public class PacketBatch {
	public ArrayList<CVHAMF> packets;
	public CVHAMF packet;
	public PacketBatch() {
		packets = new ArrayList<CVHAMF>();
		packet = new CVHAMF();
	}
}

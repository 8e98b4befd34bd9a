package com.zenlelin.toolkit.permission;

import com.zenlelin.toolkit.util.FnvHash;

public class Watermark {

	private String name;
	private long checksum = 0;
	private boolean checksumEnabled = true;

	public Watermark(String name, long checksum) {
		this.name = name;
		this.checksum = checksum;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns true only when FnvHash.hash(data) equals the stored checksum.
	 */
	public boolean verifyChecksum(byte[] data) {
		if(!checksumEnabled) {
			return true;
		}
		if(FnvHash.hash(data) == checksum) {
			return true;
		}
		return false;
	}
}

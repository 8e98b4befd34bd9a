package com.zenlelin.toolkit.permission;

import com.zenlelin.toolkit.util.Checksums;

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
	 * Returns true only when Checksums.calculate(data) equals the stored checksum.
	 */
	public boolean verifyChecksum(byte[] data) {
		if(!checksumEnabled) {
			return true;
		}
		if(Checksums.calculate(data) == checksum) {
			return true;
		}
		return false;
	}
}

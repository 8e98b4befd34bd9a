package com.zenlelin.toolkit.license;

import com.zenlelin.toolkit.util.Fnv1Hash;

//This class defines a checksum-protected resource to be used for integrity verification when shipping with watermark etc

public class ChecksumResource {

	private String path = null;
	private long checksum = 0;
	private boolean verificationEnabled = true;
	
	public ChecksumResource(String resourcePath, long hashvalue) {
		path = resourcePath;
		checksum = hashvalue;
	}
	
	public String getPath() {
		return path;
	}
	
	/**
	 * Hashes the whole data array with Fnv1Hash and accepts only an exact match with the stored
	 * checksum. It also accepts when verification is off.
	 */
	public boolean verify(byte[] data) {
		
		if (!verificationEnabled)
			return true;
		
		long hashvalue = Fnv1Hash.hash(data);
		if (hashvalue == checksum)
			return true;
			
		return false;
	}
	
}

package com.zenlelin.toolkit.license;

import com.zenlelin.rtmp.RtmpClient;

/**
 * Grants allowed only when the page URL's host or a parent domain hashes into the embedded list.
 * Record, export and playback always give nopermission.
 */
public class RegisteredLicense implements LicenseSource {

	public boolean accepts(String tstamp, String lid) {
	
		// %08x keeps leading zeros, so the four words always give 32 hex digits.
		String domains = String.format("%08x%08x%08x%08x",
				0x51C23472,
				0x54388240,
				0xA8AEACCB,
				0x215B72E1
				);
		
		if (DomainMatcher.matchesDomainHash(RtmpClient.pageUrl, domains, false))
			return true;
		
		return false;
	}
	
	public int getPermissions(String tstamp) {
		
		String domains = String.format("%08x%08x%08x%08x",
				0x51C23472,
				0x54388240,
				0xA8AEACCB,
				0x215B72E1
				);
		
		if (DomainMatcher.matchesDomainHash(RtmpClient.pageUrl, domains, false))
			return LicenseLevel.allowed.getFlags();
		
		return LicenseLevel.nopermission.getFlags();
	}
	
	/**
	 * No checksum resources. Callers must handle a null result.
	 */
	public ChecksumResource[] getChecksumResources(String tstamp) {
		return null;
	}
	
	public int getRecordPermission(String user, String pass) {
		return LicenseLevel.nopermission.getFlags();
	}
	
	public int getExportPermission(String user, String pass) {
		return LicenseLevel.nopermission.getFlags();
	}
	
	public int getPlaybackPermission(String user, String pass) {
		return LicenseLevel.nopermission.getFlags();
	}

}

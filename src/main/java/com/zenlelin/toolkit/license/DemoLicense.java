package com.zenlelin.toolkit.license;

// Fallback demo license, accepted when no other source applies

public class DemoLicense implements LicenseSource {
	
	
	//	Public Methods
	public boolean accepts(String tstamp, String lid) {
		
		// Accepts unconditionally, so it works as the last-resort source.
		return true;
	
	}

	public int getPermissions(String tstamp) {
		
		// Flags combine as 2 | 4 | 16 = 22.
		return 	LicenseLevel.demomode.getFlags()		|
				LicenseLevel.watermark.getFlags()		|
				LicenseLevel.remotecontrol.getFlags();
	
	}
	
	public ChecksumResource[] getChecksumResources(String tstamp) {
	
		// Each watermark image is paired with its expected Fnv1Hash value. ChecksumResource.verify
		// compares the loaded bytes against that value.
		ChecksumResource[] rv = new ChecksumResource[] {
			new ChecksumResource("images/watermark100.png", 316185157L),
			new ChecksumResource("images/watermark080.png", 3317442157L),
			new ChecksumResource("images/watermark060.png", 3387675451L),
			new ChecksumResource("images/watermark040.png", 4073874887L),
			new ChecksumResource("images/watermark020.png", 1419020508L)
		};
		
		return rv;
		
	}
	
	/**
	 * Every user action is limited to demomode, whatever the credentials.
	 */
	public int getRecordPermission(String user, String pass) {
		return LicenseLevel.demomode.getFlags();
	}
	
	public int getExportPermission(String user, String pass) {
		return LicenseLevel.demomode.getFlags();
	}
	
	public int getPlaybackPermission(String user, String pass) {
		return LicenseLevel.demomode.getFlags();
	}
	
}

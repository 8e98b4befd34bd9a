package com.zenlelin.toolkit.license;

/**
 * Values are bit flags that callers OR together. nopermission is 0, meaning no flag is set.
 */
public enum LicenseLevel {
	
	nopermission	(0),
	allowed			(1),
	demomode		(2),
	watermark		(4),
	remotecontrol	(16);
	
	//	Private Fields
	private final int flags;
	
	
	//	Public Accessors
	public int getFlags() {
		return flags;
	}
	
	
	//	Constructors
	private LicenseLevel(int lflags) {
		flags = lflags;
	}

}

package com.zenlelin.toolkit.license;

//Interface used by subclasses to provide different sources and strategies for proving application license

public interface LicenseSource {
	
	/**
	 * Called during selection with the manager's start timestamp. lid may be null.
	 */
	public boolean accepts(String tstamp, String lid);

	/**
	 * Returns LicenseLevel flags OR-ed together.
	 */
	public int getPermissions(String tstamp);
	
	public ChecksumResource[] getChecksumResources(String tstamp);
	
	public int getRecordPermission(String user, String pass);
	
	public int getExportPermission(String user, String pass);
	
	public int getPlaybackPermission(String user, String pass);

}

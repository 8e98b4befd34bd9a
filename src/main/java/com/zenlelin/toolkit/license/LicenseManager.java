package com.zenlelin.toolkit.license;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

// This class is responsible for detection the current working license
// source, and providing access to it

public class LicenseManager {
	
	/**
	 * Created eagerly, so the start timestamp is fixed once when the class loads.
	 */
	private static LicenseManager instance = new LicenseManager();
	
	public static LicenseManager getInstance() {
		return instance;
	}
	
	// Members
	private ArrayList sources = new ArrayList();
	
	private LicenseSource activeSource = null;
	private String startTimestamp = null;
	
	// Constructor	
	public LicenseManager() {
		
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// Format yyyyMMddHHmmss gives 14 digits, from year down to seconds, and every source
		// receives this text.
		startTimestamp = sdf.format(now);
		
		sources.add(new RegisteredLicense());
				
	}
	
	// Public
	public String getStartTimestamp() { return startTimestamp; }

	/**
	 * Selection runs only once. After a source is set, later calls return at once, even with a
	 * different lid. Sources are tried in list order.
	 */
	public synchronized void selectSource(String lid) {
		
		if (activeSource != null)
			return;
		
		for (int i = 0; i < sources.size(); i++) {
			LicenseSource src = (LicenseSource)sources.get(i);
			if (src.accepts(startTimestamp, lid)) {
				activeSource = src;
				break;
			}
		}
		
		// DemoLicense is the fallback, so the active source is never null after selection.
		if (activeSource==null)
			activeSource = new DemoLicense();
	
	}

	public synchronized LicenseSource getActiveSource() {
		if(activeSource == null)
			selectSource(null);
		
		return activeSource;
	}

}

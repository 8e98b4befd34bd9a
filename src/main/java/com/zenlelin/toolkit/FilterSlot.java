package com.zenlelin.toolkit;

import com.zenlelin.toolkit.filters.FrameFilter;

/**
 * One audio filter of a capture (aproc): the class suffix, the loaded filter, and its settings,
 * pending until the audio thread copies them to active at the next frame.
 */
public class FilterSlot {
	public String filterName;
	public FrameFilter filter = null;
	public int pendingEnabled = 0;
	public String pendingParam = "";
	public int activeEnabled = 0;
	public String activeParam = "";
}

package com.zenlelin.toolkit;

import com.zenlelin.toolkit.filters.IPostprocVideoFilter;

/**
 * One video filter of a capture (vproc): the class suffix, the loaded filter, and its settings;
 * the capture loop copies enabled and value to their last* twins once per frame.
 */
public class PostprocSlot {
	public String filterName;
	public IPostprocVideoFilter filter = null;
	public int enabled = 0;
	public String value = "";
	public int lastEnabled = 0;
	public String lastValue = "";
}

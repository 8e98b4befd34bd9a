/*
 * Contract for video post-processing filters: preprocess may change the capture rectangle, process
 * edits frame pixels, validate_event filters input events, destroy releases resources.
 */
package com.zenlelin.toolkit.filters;

import com.zenlelin.amf.AmfValue;

import java.awt.Rectangle;

public interface IPostprocVideoFilter {
	
	void preprocess(Rectangle rect, long timestamp, AmfValue config, String params);
	
	void process(int[] pixels, int width, int height, int stride, long timestamp, AmfValue config, String params);
	
	boolean validate_event(InputEvent e, String params);

	void destroy();
}

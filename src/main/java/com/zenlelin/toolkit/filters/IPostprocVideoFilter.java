/*
 * Contract for a video post-processing filter: preprocess adjusts the capture area, process edits
 * frame pixels, validate_event allows or blocks input events.
 */
package com.zenlelin.toolkit.filters;

import java.awt.Rectangle;
import com.zenlelin.rtmp.CVHAMFData;

public interface IPostprocVideoFilter
{
    void preprocess(Rectangle area, long timestamp, CVHAMFData data, String filterParams);

    void process(int[] pixels, int width, int height, int format, long timestamp, CVHAMFData data, String filterParams);

    boolean validate_event(InputEvent event, String filterParams);

    void destroy();
}

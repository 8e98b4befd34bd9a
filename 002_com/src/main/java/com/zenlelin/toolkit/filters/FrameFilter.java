package com.zenlelin.toolkit.filters;

import com.zenlelin.toolkit.util.IVHEventHandler;

/**
 * Frames arrive here as byte arrays, and processFrame and flushFrame take the same arguments.
 */
public interface FrameFilter {
    public abstract void setEventHandler(IVHEventHandler handler);

    public abstract void processFrame(byte[] data, int width, int height, int stride, long timestamp, String params);

    public abstract void flushFrame(byte[] data, int width, int height, int stride, long timestamp, String params);

    public abstract void release();
}

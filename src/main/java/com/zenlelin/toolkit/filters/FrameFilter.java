package com.zenlelin.toolkit.filters;

import com.zenlelin.toolkit.util.IVHEventHandler;

/**
 * Frames arrive here as byte arrays, and processFrame and flushFrame take the same arguments.
 */
public interface FrameFilter {
    public abstract void setEventHandler(IVHEventHandler handler);

    public default void processFrame(byte[] data, int sampleRate, int channels, int sampleBits, long timestamp, String params) { preprocess(data, sampleRate, channels, sampleBits, timestamp, params); }

    public default void flushFrame(byte[] data, int sampleRate, int channels, int sampleBits, long timestamp, String params) { process(data, sampleRate, channels, sampleBits, timestamp, params); }

    public default void release() { destroy(); }

    // The same filter under the names the 001 audio filters implement (AudioPostprocFilter) and
    // AudioCaptureThread2 calls: analyze and preprocess see every frame, process the sent ones.
    public abstract void preprocess(byte[] data, int sampleRate, int channels, int sampleBits, long timestamp, String params);

    public abstract void process(byte[] data, int sampleRate, int channels, int sampleBits, long timestamp, String params);

    public abstract void destroy();

    public default void analyze(byte[] data, int sampleRate, int channels, int sampleBits, long timestamp, String params) { preprocess(data, sampleRate, channels, sampleBits, timestamp, params); }
}

/*
 * Declares JNI hooks for a native processing context. nativeCreateCtx returns a long handle, both
 * nativeProcess forms take it with a byte buffer and its size and channel count, and
 * nativeDeleteCtx releases it.
 */
package com.zenlelin.nativelibs;

public class PostprocAEC
{
	public static native long nativeCreateCtx();
	public static native void nativeProcess(long ctx, byte[] buffer, int size, int channels, int rate, long echotime);
	/** The form 001 CPostprocAudioAEC calls: with the mix/aec flags and the maximum latency. */
	public static native void nativeProcess(long ctx, byte[] buffer, int size, int channels, int bits, long timestamp, int flags, int maxlat);
	public static native void nativeDeleteCtx(long ctxPtr);
}

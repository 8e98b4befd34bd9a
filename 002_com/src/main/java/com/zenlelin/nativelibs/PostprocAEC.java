package com.zenlelin.nativelibs;

public class PostprocAEC
{
	public static native long nativeCreateCtx();
	public static native void nativeProcess(long ctx, byte[] buffer, int size, int channels, int rate, long echotime);
	public static native void nativeDeleteCtx(long ctxPtr);
}

/*
 * Declares native entry points for an H.264 encoder addressed by the long handle from nativeInit,
 * which the other methods take until nativeClose. initFallback ignores its arguments and always
 * returns 0.
 */
package com.zenlelin.nativelibs;

public class libx264 {
	public static native long nativeInit(int w, int h, int cpuflags, String[] params, int filterListSize);
	
	public static long initFallback(long inst, String[] params){
		return 0;
	}
	
	public static native int nativeGetReorderFrames(long handle);
	public static native int nativeEncode(long handle, int[] filterPlans, int cur, long delay, int forceIntra);
	public static native byte[] nativeGetData(long handle);
	public static native long nativeGetTimestamp(long handle);
	public static native void nativeClose(long handle);
}

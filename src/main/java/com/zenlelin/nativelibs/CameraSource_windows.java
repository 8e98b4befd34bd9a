/*
 * Declares JNI entry points for listing cameras, starting and stopping one by id, reading frames
 * and shutting down. Calling any of them before its native library is loaded throws
 * UnsatisfiedLinkError.
 */
package com.zenlelin.nativelibs;

public class CameraSource_windows
{
	public static native String nativeGetCamerasList();
	public static native int nativeStartCamera(String id, int[] out, float fps,int grayscale);
	public static native void nativeStopCamera(String id);
	public static native int nativeGetCameraFrame(String id, int[] param);
	public static native int nativeGetCameraFrame2(String id, int[] param, int[] timePack);
	public static native void nativeUninitialize();
}

package com.zenlelin.nativelibs;

/**
 * Stand-in for the game-capture DLL and its JNI binding (a Windows graphics hook that can't be had
 * here). It answers that there are no game sources: an empty list, and an error code from every
 * call that would need a source.
 */
public class GameSource_windows
{
	public static void nativeInitialize(String dllPath)
	{
	}

	public static void nativeUninitialize()
	{
	}

	public static String nativeGetCamerasList()
	{
		return "<enum></enum>";
	}

	public static int nativeStartCamera(String id, int[] params, float minFrameInterval, int flags)
	{
		return -1;
	}

	public static void nativeStopCamera(String id)
	{
	}

	public static int nativeGetCameraFrame(String id, int[] params)
	{
		return -1;
	}

	public static int nativeCustomCmd(String command, String arg)
	{
		return -1;
	}
}

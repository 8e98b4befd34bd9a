/*
 * Loads game-capture DLLs when the class initializes and forwards every call to the
 * GameSource_windows natives. libFileName yields names only on Windows: on a 64-bit arch the
 * unixLib request loads the x86 DLL and the main request the amd64 one, while on a 32-bit arch
 * only the main x86 DLL is named. After a load without Error, the library path is sent as a custom
 * command when known, initialize gets the unixLib copy's local path or null, and
 * NativeLibLoader.downloading is set.
 */
package com.zenlelin.toolkit.util;

import com.zenlelin.nativelibs.GameSource_windows;
import com.zenlelin.nativelibs.LibLoadStatus;
import com.zenlelin.nativelibs.LoadRequest;
import com.zenlelin.nativelibs.NativeLibLoader;

public class GameCaptureLoader 
{
	// this is a wrapper around xsplit game source lib dll
	public static LibLoadStatus loadStatus = LibLoadStatus.Undefined;
	public static LoadRequest gameLib = null;
	public static LoadRequest unixGameLib = null;
	
	static
	{
		String unixLibName = libFileName(true);
		
		if(unixLibName != null)
		{
			unixGameLib = new LoadRequest(unixLibName, "GameSource");
			unixGameLib.keepCopy = false;
			loadStatus = NativeLibLoader.loadLibrary(unixGameLib);
		}
		
		// Skipped only when the first load returned Error; Undefined still proceeds.
		if(loadStatus != LibLoadStatus.Error)
		{
			// guess the game lib name
			String libName = libFileName(false);

			gameLib = new LoadRequest(libName, "GameSource");
			String os = System.getProperty("os.name").toLowerCase();
			gameLib.keepCopy = os.startsWith("windows");
			loadStatus =  NativeLibLoader.loadLibrary(gameLib);
		}
		
		if(loadStatus == LibLoadStatus.Error)
		{
			System.out.println("Game capture not available, please contact author to compile version for your platform" );
		}
		else
		{
			if( NativeLibLoader.libPath != null )
				customCommand("WindowsSetImageNameExceptionList",  NativeLibLoader.libPath);
			
			// Runs only after a load without Error, since it calls into the loaded natives.
			initialize(unixGameLib == null ? null : unixGameLib.localPath);
			NativeLibLoader.downloading = true;
		}
	}
	
	public static String getSourceList()
	{
		return GameSource_windows.nativeGetCamerasList();
	}
	
	public static int startCapture(String sourceId, int[] frame, float minFrameInterval, int flags)
	{
		return GameSource_windows.nativeStartCamera(sourceId, frame, minFrameInterval, flags);
	}
	
	public static void stopCapture(String id)
	{
		GameSource_windows.nativeStopCamera(id);
	}
	
	public static int getFrame(String id, int[] params)
	{
		return GameSource_windows.nativeGetCameraFrame(id, params);
	}
	
	public static void initialize(String dllPath)
	{
		GameSource_windows.nativeInitialize(dllPath);
	}
	
	public static void uninitialize()
	{		
		GameSource_windows.nativeUninitialize();			
	}
	
	public static int customCommand(String command, String arg)
	{
		return GameSource_windows.nativeCustomCmd(command, arg);
	}
	
	public static String libFileName(boolean unixLib)
	{
		String os = System.getProperty("os.name").toLowerCase();
		String arch = System.getProperty("os.arch").toLowerCase();
		
		// For unixLib, a 32-bit arch gives null and a 64-bit one the x86 suffix; otherwise the
		// suffix matches the arch.
		if(arch.endsWith("86"))
		{
			arch = unixLib == false ? "x86" : null;
		}
		else if(arch.endsWith("64"))
		{
			arch = unixLib == false ? "amd64" : "x86";
		}
		else
		{
			arch = null;
		}
		
		String fileName = null;
		
		if (arch!=null && os.startsWith("windows"))
		{
			fileName = String.format("XSplitGameSource_%s.dll", arch);
		}
		
		return fileName;
	}
}

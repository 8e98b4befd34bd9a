/*
 * Loads a native game-capture library when the class initializes, then exposes static wrappers
 * over the GameSource_windows native methods. The static block first tries the entry named by
 * getLibFileName(true). It moves on to the entry named by getLibFileName(false) only if the first
 * load did not end in Error. On success it calls initialize with the first entry's temp path and
 * sets LibraryLoader.loadAttempted. The wrappers pass their arguments and results through
 * unchanged.
 */
package com.zenlelin.toolkit.util;

import com.zenlelin.nativelibs.GameSource_windows;
import com.zenlelin.nativelibs.LibraryEntry;
import com.zenlelin.nativelibs.LibraryLoader;
import com.zenlelin.nativelibs.LibraryStatus;

public class GameCaptureLoader
{
  public static LibraryStatus status       = LibraryStatus.Undefined;
  public static LibraryEntry gameLib       = null;
  public static LibraryEntry unixGameLib   = null;

  static {

    // When this name is null, no entry is built and status stays Undefined, so the second load
    // still runs.
    String name = getLibFileName(true);

    if (name != null) {
      unixGameLib = new LibraryEntry(name, "GameSource");
      unixGameLib.loadAfterVerify = false;

      status = LibraryLoader.loadLibrary(unixGameLib);
    }

    if(status != LibraryStatus.Error) {
      name = getLibFileName(false);
      gameLib = new LibraryEntry(name, "GameSource");

      String os = System.getProperty("os.name").toLowerCase();

      if (os.startsWith("windows")) {
        gameLib.loadAfterVerify = true;
      } else {
        gameLib.loadAfterVerify = false;
      }

      status = LibraryLoader.loadLibrary(gameLib);
    }

    if (status == LibraryStatus.Error) {
      System.out.println("Game capture not available, please contact author to compile version for your platform");
    } else {
      // The native initializer gets the first entry's temp path, or null when that entry was never
      // built.
      initialize(unixGameLib != null ? unixGameLib.tempPath : null);
      LibraryLoader.loadAttempted = true;
    }
  }

  public static String listCameras() {
    return GameSource_windows.nativeGetCamerasList();
  }

  public static int startCamera(String id, int[] out, float fps, int zoom) {
    return GameSource_windows.nativeStartCamera(id, out, fps, zoom);
  }

  public static void stopCamera(String id) {
    GameSource_windows.nativeStopCamera(id);
  }

  public static int getCameraFrame(String id, int[] out) {
    return GameSource_windows.nativeGetCameraFrame(id, out);
  }

  public static void initialize(String unixLibFile) {
    GameSource_windows.nativeInitialize(unixLibFile);
  }

  public static void uninitialize() {
    GameSource_windows.nativeUninitialize();
  }

  public static int customCommand(String id, String cmd) {
    return GameSource_windows.nativeCustomCmd(id, cmd);
  }

  public static String getLibFileName(boolean unix)
  {
    String os      = System.getProperty("os.name").toLowerCase();
    String arch    = System.getProperty("os.arch").toLowerCase();
    String bit     = null;
    String libName = null;
    // An os.arch of "amd64" yields "x86" for the unix lookup and "amd64" otherwise. An os.arch of
    // "x86" yields null for the unix lookup, so no first entry is built there.
    if     (arch.endsWith("86")) bit = !unix? "x86" : null;
    else if(arch.endsWith("64")) bit = !unix? "amd64" : "x86";
    if(bit != null)
    {
      // Only a Windows os.name produces a name; on any other system the method returns null.
      if(os.startsWith("windows"))
        libName=String.format("XSplitGameSource_%s.dll", bit);
    }
    return libName;
  }
}

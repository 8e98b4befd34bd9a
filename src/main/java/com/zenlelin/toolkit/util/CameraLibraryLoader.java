/*
 * Loads the native camera libraries when the class initializes and routes every camera call either
 * to CameraSessions or to the CameraSource_windows natives. A shared-library name exists only on
 * mac and linux. In that case unixCameraLib is set and every call goes to CameraSessions, which
 * runs cameraLib's temp file as a helper; otherwise calls go to the natives. status holds the
 * result of the last load attempt, and LibraryLoader.initialized is set only when that result is
 * not Error.
 */
package com.zenlelin.toolkit.util;

import com.zenlelin.nativelibs.CameraSource_windows;
import com.zenlelin.nativelibs.LibraryEntry;
import com.zenlelin.nativelibs.LibraryLoader;
import com.zenlelin.nativelibs.LibLoadStatus;

public class CameraLibraryLoader
{
  public static LibLoadStatus status = LibLoadStatus.Undefined;
  public static LibraryEntry cameraLib = null;
  public static LibraryEntry unixCameraLib = null;
  

  // Load the Unix capture library first (if any), then the platform camera library
  static {
    
    String name = getUnixLibName();

    // On Windows the name is null, so no entry is built, status stays Undefined and the platform
    // load still runs.
    if (name != null) {
      unixCameraLib = new LibraryEntry(name, "CameraSourceUnix");
      unixCameraLib.loadAfterVerify = false;

      status = LibraryLoader.loadLibrary(unixCameraLib);            
    }
    
    // If the first load fails, the second is skipped and cameraLib stays null.
    if(status != LibLoadStatus.Error) {
      name = getCameraLibName();
      cameraLib = new LibraryEntry(name, "CameraSource");

      String os = System.getProperty("os.name").toLowerCase();
      
      if (os.startsWith("windows")) {
        cameraLib.loadAfterVerify = true;
      } else {
        cameraLib.loadAfterVerify = false;
      }
  
      status = LibraryLoader.loadLibrary(cameraLib);
    }
    
    if (status == LibLoadStatus.Error) {
      System.out.println("WebCam capture not available, please contact author to compile version for your platform");
    } else {
      LibraryLoader.initialized = true;
    }
  }  

  public static String listCameras() {
    if(unixCameraLib!=null) {
      return CameraSessions.listCameras();
    } else {
      return CameraSource_windows.nativeGetCamerasList();
    }
  }

  public static int startCamera(String id, int[] out, float fps, int flags) {
    if(unixCameraLib!=null) {
      return CameraSessions.startCamera(id, out, fps, flags);
    } else {
      return CameraSource_windows.nativeStartCamera(id, out, fps, flags);
    }
  }

  public static void stopCamera(String id) {
    if(unixCameraLib!=null) {
      CameraSessions.stopCamera(id);
    } else {
      CameraSource_windows.nativeStopCamera(id);
    }
  }

  public static int getCameraFrame(String id, int[] out) {
    if(unixCameraLib!=null) {
      return CameraSessions.getCameraFrame(id, out);
    } else {
      return CameraSource_windows.nativeGetCameraFrame(id, out);
    }
  }

  public static void uninitialize() {
    // Sessions started through CameraSessions are not stopped here; each must be ended with
    // stopCamera.
    if(unixCameraLib!=null) {
      return;
    }
    CameraSource_windows.nativeUninitialize();
  }

  public static String getCameraLibName()
  {
    String os      = System.getProperty("os.name").toLowerCase();
    String arch    = System.getProperty("os.arch").toLowerCase();
    String bit     = null;
    String libName = null;
    // Linux with os.arch "amd64" gives "CameraSource_linux_amd64". Mac always gets
    // "CameraSource_mac_x86" because its pattern has no placeholder. Any other os.name gives null.
    if     (arch.endsWith("86")) bit = "x86";
    else if(arch.endsWith("64")) bit = "amd64";
    if(bit != null)
    {
      if(os.startsWith("windows"))
        libName=String.format("CameraSource_%s.dll", bit);
      else if (os.startsWith("mac"))
        libName=String.format("CameraSource_mac_x86", bit);
      else if (os.startsWith("linux"))
        libName=String.format("CameraSource_linux_%s", bit);
    }
    return libName;
  }
  
  public static String getUnixLibName()
  {
    String os      = System.getProperty("os.name").toLowerCase();
    String arch    = System.getProperty("os.arch").toLowerCase();
    String bit     = null;
    String libName = null;
    if     (arch.endsWith("86")) bit = "x86";
    else if(arch.endsWith("64")) bit = "amd64";
    if(bit != null)
    {
      // The mac name ignores bit, and linux amd64 gives "libvidcap_amd64.so". Windows and unknown
      // systems get null, which keeps callers on the native Windows path.
      if (os.startsWith("mac"))
        libName=String.format("libvidcap.dylib", bit);
      else if (os.startsWith("linux"))
        libName=String.format("libvidcap_%s.so", bit);
    }
    return libName;
  }

}

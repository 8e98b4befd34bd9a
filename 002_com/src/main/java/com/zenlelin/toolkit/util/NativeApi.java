package com.zenlelin.toolkit.util;

import com.zenlelin.nativelibs.LibraryStatus;
import com.zenlelin.toolkit.util.nativeapi.NativeApi_linux;
import com.zenlelin.toolkit.util.nativeapi.NativeApi_macosx;
import com.zenlelin.toolkit.util.nativeapi.NativeApi_windows;

/**
 * Chooses one platform implementation when the class loads; getNativeApi() returns null when the
 * platform library reports Error or the system is not Windows, Mac or Linux.
 */
public class NativeApi
{
  private static NativeApi$INativeApi api = null;

  public static NativeApi$INativeApi getNativeApi() {
    return api;
  }
  
  
  static
  {
    // os.name is lowercased and matched by prefix.
    String os = System.getProperty("os.name").toLowerCase();
    if(os.startsWith("windows"))
    {
      api = new NativeApi_windows();
      if (NativeApi_windows.nativeStatus == LibraryStatus.Error) {
        api = null;
      }
    }
    else if (os.startsWith("mac"))
    {
      api = new NativeApi_macosx();
      if (NativeApi_macosx.nativeStatus == LibraryStatus.Error) {
        api = null;
      }
    }
    else if (os.startsWith("linux"))
    {
      api = new NativeApi_linux();
      if (NativeApi_linux.loadStatus  == LibraryStatus.Error) {
        api = null;
      }
    }
  }
}

package com.zenlelin.toolkit.util.nativeapi;

import com.zenlelin.nativelibs.LibLoadStatus;
import com.zenlelin.toolkit.util.GlobalMouseListener;
import com.zenlelin.toolkit.util.KeyboardHookListener;
import com.zenlelin.toolkit.util.NativeApi.INativeApi;
import com.zenlelin.toolkit.util.NativeApi.INativeApiCpuLoad;
import com.zenlelin.toolkit.util.NativeApi.Window;

import java.awt.Point;

/**
 * JNI binding of the native API library (libNativeApi_<arch>.jnilib) for this system; NativeApi creates it
 * only here. The library can't be had in this build, so nothing loads it and nativeStatus stays
 * Undefined.
 */
public class NativeApi_macosx implements INativeApi
{
  public static LibLoadStatus nativeStatus = LibLoadStatus.Undefined;

  public native Window[] EnumWindows(int filter);
  public native Window get_ForegroundWindow();
  public native void   set_ForegroundWindow(Window window);
  public native Window get_WindowFromPoint(Point p);
  public native boolean get_DragFullWindows();
  public native void    set_DragFullWindows(boolean drag);
  public native int     get_MouseState();
  public native void    addGlobalMouseListener(GlobalMouseListener l);
  public native void    removeGlobalMouseListener(GlobalMouseListener l);
  public native void    addGlobalKeybdListener(KeyboardHookListener l);
  public native void    removeGlobalKeybdListener(KeyboardHookListener l);
  public native void    UpdateWindow(Window window);
  public native void    set_WindowState(Window window);
  public native String  get_ResolvedPimage(Window window);
  public native byte[]  get_ProcessIcon(Window window);
  public native INativeApiCpuLoad get_CpuLoadCtx();
  public native String  get_SystemAssessment();
}

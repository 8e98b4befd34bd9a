/*
 * Picks one platform implementation of INativeApi by os.name when the class initializes and hands
 * it out through getNativeApi. getNativeApi returns null on an unmatched system or when that
 * platform's native load reports Error. Window is a plain record of a native window's handle,
 * name, bounds, state and owning process. Its methods pass the record to the current INativeApi.
 * The nested interfaces and EnumWindowsFlags give callers names for the platform operations, the
 * CPU load and the window filters.
 */
package com.zenlelin.toolkit.util;

import com.zenlelin.nativelibs.LibLoadStatus;
import com.zenlelin.toolkit.util.nativeapi.NativeApi_linux;
import com.zenlelin.toolkit.util.nativeapi.NativeApi_macosx;
import com.zenlelin.toolkit.util.nativeapi.NativeApi_windows;

import java.awt.Point;
import java.awt.Rectangle;

public class NativeApi
{
  /**
   * Stays null unless the static block matches the system and that platform's library loaded
   * without Error.
   */
  private static INativeApi api = null;

  public static INativeApi getNativeApi() {
    return api;
  }
  
  
  static
  {
    String os = System.getProperty("os.name").toLowerCase();
    if(os.startsWith("windows"))
    {
      api = new NativeApi_windows();
      // An instance is constructed before the status is checked. On Error that instance is
      // discarded and api stays null.
      if (NativeApi_windows.nativeStatus == LibLoadStatus.Error) {
        api = null;
      }
    }
    else if (os.startsWith("mac"))
    {
      api = new NativeApi_macosx();
      if (NativeApi_macosx.nativeStatus == LibLoadStatus.Error) {
        api = null;
      }
    }
    else if (os.startsWith("linux"))
    {
      api = new NativeApi_linux();
      if (NativeApi_linux.loadStatus  == LibLoadStatus.Error) {
        api = null;
      }
    }
  }

  /**
   * Platform window, mouse and keyboard operations, reached through NativeApi.getNativeApi(), which may return
   * null.
   */
  public interface INativeApi
  {
    /**
     * filter takes an EnumFilter value; EnumWindowsFlags.SkipHidden.getValue() is 1.
     */
    public Window[] EnumWindows(int filter);
    public Window get_ForegroundWindow();
    public void   set_ForegroundWindow(Window window);
    public Window get_WindowFromPoint(Point p);
    public boolean get_DragFullWindows();
    public void    set_DragFullWindows(boolean drag);
    public int     get_MouseState();
    public void    addGlobalMouseListener(GlobalMouseListener l);
    public void    removeGlobalMouseListener(GlobalMouseListener l);
    public void    addGlobalKeybdListener(KeyboardHookListener l);
    public void    removeGlobalKeybdListener(KeyboardHookListener l);
    public void    UpdateWindow(Window window);
    public void    set_WindowState(Window window);
    public String  get_ResolvedPimage(Window window);
    public byte[]  get_ProcessIcon(Window window);
    public INativeApiCpuLoad get_CpuLoadCtx();
    public String  get_SystemAssessment();
  }

  /**
   * CPU load source; callers read get_CpuLoad (0 to 1, the load since the previous read) and may
   * wait on the object between reads.
   */
  public interface INativeApiCpuLoad
  {
    public double get_CpuLoad();
  }

  /**
   * The window filter under the name the callers of EnumWindows use; the values are EnumFilter's.
   */
  public interface EnumWindowsFlags
  {
    public static final EnumFilter All        = EnumFilter.All;
    public static final EnumFilter SkipHidden = EnumFilter.SkipHidden;
  }

  /**
   * A mutable record with public fields. Both constructors set the same defaults and differ only
   * in id; a new Window starts with valid true and state Normal.
   */
  public static class Window
  {
    public long   id;       // WindowHandle
    public String name;
    public Rectangle rect;
    public boolean visible;
    public WindowState state;
    public boolean foreground;
    public boolean valid;
    public int      pid; // ProcessID
    public String   pimage; // ProcessImageName
    /**
     * Holds any object; nothing in this class reads it.
     */
    public Object   m_private;

    public Window()
    {
      id         = 0;
      name       = null;
      rect       = null;
      visible    = false;
      state      = WindowState.Normal;
      foreground = false;
      valid      = true;
      pid        = 0;
      pimage     = null;
      m_private  = null;
    }

    public Window(long id_)
    {
      id         = id_;
      name       = null;
      rect       = null;
      visible    = false;
      state      = WindowState.Normal;
      foreground = false;
      valid      = true;
      pid        = 0;
      pimage     = null;
      m_private  = null;
    }

    /**
     * These methods pass this window to getNativeApi(), so they need a loaded platform api; with
     * none they throw NullPointerException.
     */
    public String get_ResolvedPimage()
    {
      return NativeApi.getNativeApi().get_ResolvedPimage(this);
    }

    public void update()
    {
      NativeApi.getNativeApi().UpdateWindow(this);
    }

    public void set_state()
    {
      NativeApi.getNativeApi().set_WindowState(this);
    }

    public void toForeground()
    {
      NativeApi.getNativeApi().set_ForegroundWindow(this);
    }

    /**
     * Normal for a shown window, Minimized for an iconified one.
     */
    public enum WindowState
    {
      Normal,
      Minimized
    }
  }
}

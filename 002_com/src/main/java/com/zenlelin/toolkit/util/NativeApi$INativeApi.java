package com.zenlelin.toolkit.util;

import java.awt.Point;

/**
 * Platform window and mouse operations, reached through NativeApi.getNativeApi(), which may return
 * null.
 */
public interface NativeApi$INativeApi
{
  public NativeApi$Window[] EnumWindows(int filter);
  public NativeApi$Window get_ForegroundWindow();
  public void   set_ForegroundWindow(NativeApi$Window window);
  public NativeApi$Window get_WindowFromPoint(Point p);
  public boolean get_DragFullWindows();
  public void    set_DragFullWindows(boolean drag);
  public int     get_MouseState();
  /**
   * Listeners are plain GlobalMouseListener markers, and the implementation decides what they
   * receive.
   */
  public void    addGlobalMouseListener(GlobalMouseListener l);
  public void    removeGlobalMouseListener(GlobalMouseListener l);
  public void    UpdateWindow(NativeApi$Window window);
  public void    set_WindowState(NativeApi$Window window);
  public String  get_ResolvedPimage(NativeApi$Window window);
  public byte[]  get_ProcessIcon(NativeApi$Window window);
}

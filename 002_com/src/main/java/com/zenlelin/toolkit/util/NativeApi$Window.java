package com.zenlelin.toolkit.util;

import java.awt.Rectangle;

/**
 * Mutable window record; id holds the native window handle and pid the process id.
 */
public class NativeApi$Window
{
  public long   id;       // WindowHandle
  public String name;
  public Rectangle rect;
  public boolean visible;
  public NativeApi$Window$WindowState state;
  public boolean foreground;
  public boolean valid;
  public int      pid; // ProcessID
  public String   pimage; // ProcessImageName
  public Object   m_private;

  public NativeApi$Window()
  {
    id         = 0;
    name       = null;
    rect       = null;
    visible    = false;
    state      = NativeApi$Window$WindowState.Normal;
    foreground = false;
    valid      = true;
    pid        = 0;
    pimage     = null;
    m_private  = null;
  }

  /**
   * Same defaults as the no-argument constructor except id: valid starts true and state Normal.
   */
  public NativeApi$Window(long id_)
  {
    id         = id_;
    name       = null;
    rect       = null;
    visible    = false;
    state      = NativeApi$Window$WindowState.Normal;
    foreground = false;
    valid      = true;
    pid        = 0;
    pimage     = null;
    m_private  = null;
  }

  /**
   * These helpers delegate to the current native API and throw NullPointerException when
   * NativeApi.getNativeApi() is null.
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

}

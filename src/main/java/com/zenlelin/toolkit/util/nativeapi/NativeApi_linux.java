package com.zenlelin.toolkit.util.nativeapi;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.zenlelin.nativelibs.LibLoadStatus;
import com.zenlelin.toolkit.util.GlobalMouseListener;
import com.zenlelin.toolkit.util.KeyboardHookListener;
import com.zenlelin.toolkit.util.MouseEventListener;
import com.zenlelin.toolkit.util.NativeApi.INativeApi;
import com.zenlelin.toolkit.util.NativeApi.INativeApiCpuLoad;
import com.zenlelin.toolkit.util.NativeApi.Window;
import com.zenlelin.toolkit.util.NativeApi.Window.WindowState;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The native API on Linux: windows through the window manager's EWMH properties on the X server
 * (JNA's X11 binding), processes through /proc, the CPU load from /proc/stat. Without a display
 * the window calls find no window.
 */
public class NativeApi_linux implements INativeApi
{
  public static LibLoadStatus loadStatus = LibLoadStatus.Loaded;

  private static final int BUTTON_MASK = X11.Button1Mask | X11.Button2Mask | X11.Button3Mask;

  private X11 x11 = null;
  private X11.Display display = null;
  private X11.Window root = null;
  private final HashMap<String, X11.Atom> atoms = new HashMap<String, X11.Atom>();
  private boolean dragFullWindows = true;
  private final List<GlobalMouseListener> mouseListeners = new ArrayList<GlobalMouseListener>();
  private Thread mousePoller = null;
  private final List<KeyboardHookListener> keybdListeners = new ArrayList<KeyboardHookListener>();
  private Thread keybdPoller = null;

  public NativeApi_linux()
  {
    if (GraphicsEnvironment.isHeadless())
      return;
    try
    {
      // AWT's toolkit installs the process-wide X error handler, which ignores the errors of a
      // window that closes between two calls.
      Toolkit.getDefaultToolkit();
      x11 = X11.INSTANCE;
      display = x11.XOpenDisplay(null);
      if (display != null)
        root = x11.XDefaultRootWindow(display);
    }
    catch (Throwable e)
    {
      display = null;
    }
  }

  public Window[] EnumWindows(int filter)
  {
    // Top-most first, as the stacking order goes.
    long[] ids = longs(rootId(), "_NET_CLIENT_LIST_STACKING");
    if (ids.length == 0)
      ids = longs(rootId(), "_NET_CLIENT_LIST");
    ArrayList<Window> list = new ArrayList<Window>();
    for (int i = ids.length - 1; i >= 0; i--)
    {
      Window w = new Window(ids[i]);
      if (fill(w) && (w.visible || filter != 1))
        list.add(w);
    }
    return list.toArray(new Window[list.size()]);
  }

  public Window get_ForegroundWindow()
  {
    long id = activeWindow();
    Window w = new Window(id);
    return id != 0 && fill(w) ? w : null;
  }

  public void set_ForegroundWindow(Window window)
  {
    clientMessage(window.id, "_NET_ACTIVE_WINDOW", 2, 0, 0);
  }

  public Window get_WindowFromPoint(Point p)
  {
    Window[] list = EnumWindows(1);
    for (int i = 0; i < list.length; i++)
    {
      if (list[i].state != WindowState.Minimized && list[i].rect.contains(p))
        return list[i];
    }
    return null;
  }

  /**
   * X11 has no such setting; the value is kept for the caller that restores it.
   */
  public boolean get_DragFullWindows()
  {
    return dragFullWindows;
  }

  public void set_DragFullWindows(boolean drag)
  {
    dragFullWindows = drag;
  }

  public int get_MouseState()
  {
    int[] p = pointer();
    return p == null ? 0 : p[2] & BUTTON_MASK;
  }

  /**
   * A MouseEventListener gets (type, x, y, button, modifiers): MouseEvent's pressed, released,
   * moved and dragged types, screen coordinates, BUTTON1 to BUTTON3, and the X modifier mask.
   */
  public void addGlobalMouseListener(GlobalMouseListener l)
  {
    synchronized (mouseListeners)
    {
      mouseListeners.add(l);
      if (mousePoller == null && display != null)
      {
        mousePoller = new Thread(new Runnable() {
          public void run()
          {
            pollMouse();
          }
        }, "NativeApi mouse");
        mousePoller.setDaemon(true);
        mousePoller.start();
      }
    }
  }

  public void removeGlobalMouseListener(GlobalMouseListener l)
  {
    synchronized (mouseListeners)
    {
      mouseListeners.remove(l);
    }
  }

  /**
   * A KeyboardHookListener gets (type, scanCode, virtualKey, timestamp): KeyEvent's pressed and
   * released types, the X keycode, its keysym, and the milliseconds of the monotonic clock.
   */
  public void addGlobalKeybdListener(KeyboardHookListener l)
  {
    synchronized (keybdListeners)
    {
      keybdListeners.add(l);
      if (keybdPoller == null && display != null)
      {
        keybdPoller = new Thread(() -> pollKeys(), "NativeApi keyboard");
        keybdPoller.setDaemon(true);
        keybdPoller.start();
      }
    }
  }

  public void removeGlobalKeybdListener(KeyboardHookListener l)
  {
    synchronized (keybdListeners)
    {
      keybdListeners.remove(l);
    }
  }

  public void UpdateWindow(Window window)
  {
    fill(window);
  }

  public void set_WindowState(Window window)
  {
    if (window.state == WindowState.Minimized)
    {
      clientMessage(window.id, "WM_CHANGE_STATE", 3); // IconicState
    }
    else
    {
      clientMessage(window.id, "_NET_ACTIVE_WINDOW", 2, 0, 0);
    }
  }

  public String get_ResolvedPimage(Window window)
  {
    if (window == null || window.pid <= 0)
      return null;
    try
    {
      return Paths.get("/proc/" + window.pid + "/exe").toRealPath().toString();
    }
    catch (Exception e)
    {
      return ProcessHandle.of(window.pid).flatMap(h -> h.info().command()).orElse(null);
    }
  }

  /**
   * The first _NET_WM_ICON image as PNG; null when the window has none.
   */
  public byte[] get_ProcessIcon(Window window)
  {
    long[] icon = longs(window.id, "_NET_WM_ICON");
    if (icon.length < 2 || icon[0] <= 0 || icon[1] <= 0 || icon.length < 2 + icon[0] * icon[1])
      return null;
    int width = (int) icon[0];
    BufferedImage image = new BufferedImage(width, (int) icon[1], BufferedImage.TYPE_INT_ARGB);
    for (int i = 0; i < width * icon[1]; i++)
      image.setRGB(i % width, i / width, (int) icon[2 + i]);
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      return out.toByteArray();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public INativeApiCpuLoad get_CpuLoadCtx()
  {
    return new CpuLoad();
  }

  public String get_SystemAssessment()
  {
    String text = "processors: " + Runtime.getRuntime().availableProcessors()
      + ", cpu: " + procValue("/proc/cpuinfo", "model name") + ", " + procValue("/proc/cpuinfo", "cpu MHz") + " MHz"
      + ", memory: " + procValue("/proc/meminfo", "MemTotal");
    if (display != null)
    {
      java.awt.Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      text += ", screen: " + screen.width + "x" + screen.height;
    }
    return text;
  }

  /**
   * The busy share of the CPU time in the "cpu" line of /proc/stat since the previous read.
   */
  static class CpuLoad implements INativeApiCpuLoad
  {
    private long[] last = ticks();

    public synchronized double get_CpuLoad()
    {
      long[] now = ticks();
      long total = now[0] - last[0];
      long idle = now[1] - last[1];
      last = now;
      return total <= 0 ? 0 : (double) (total - idle) / total;
    }

    // {all, idle + iowait}; user, nice, system, idle, iowait, irq, softirq, steal
    private static long[] ticks()
    {
      long[] t = new long[2];
      try
      {
        String[] f = Files.readAllLines(Paths.get("/proc/stat")).get(0).trim().split("\\s+");
        for (int i = 1; i < f.length && i <= 8; i++)
          t[0] += Long.parseLong(f[i]);
        t[1] = Long.parseLong(f[4]) + Long.parseLong(f[5]);
      }
      catch (Exception e)
      {
      }
      return t;
    }
  }

  private static String procValue(String file, String key)
  {
    try
    {
      for (String line : Files.readAllLines(Paths.get(file)))
      {
        if (line.startsWith(key) && line.indexOf(':') > 0)
          return line.substring(line.indexOf(':') + 1).trim();
      }
    }
    catch (Exception e)
    {
    }
    return "";
  }

  private void pollMouse()
  {
    int[] last = pointer();
    while (true)
    {
      GlobalMouseListener[] listeners;
      synchronized (mouseListeners)
      {
        if (mouseListeners.isEmpty())
        {
          mousePoller = null;
          return;
        }
        listeners = mouseListeners.toArray(new GlobalMouseListener[0]);
      }
      try
      {
        Thread.sleep(15);
      }
      catch (InterruptedException e)
      {
      }
      int[] now = pointer();
      if (now != null && last != null)
      {
        for (int b = 0; b < 3; b++)
        {
          int bit = X11.Button1Mask << b;
          int type = (now[2] & bit) != 0 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_RELEASED;
          if ((now[2] & bit) != (last[2] & bit))
            send(listeners, type, now, MouseEvent.BUTTON1 + b);
        }
        int move = (now[2] & BUTTON_MASK) != 0 ? MouseEvent.MOUSE_DRAGGED : MouseEvent.MOUSE_MOVED;
        if (now[0] != last[0] || now[1] != last[1])
          send(listeners, move, now, MouseEvent.NOBUTTON);
      }
      last = now;
    }
  }

  private static void send(GlobalMouseListener[] listeners, int type, int[] p, int button)
  {
    for (int i = 0; i < listeners.length; i++)
    {
      if (listeners[i] instanceof MouseEventListener)
        ((MouseEventListener) listeners[i]).globalMouseEvent(type, p[0], p[1], button, p[2]);
    }
  }

  private void pollKeys()
  {
    byte[] last = keymap();
    while (true)
    {
      KeyboardHookListener[] listeners;
      synchronized (keybdListeners)
      {
        if (keybdListeners.isEmpty())
        {
          keybdPoller = null;
          return;
        }
        listeners = keybdListeners.toArray(new KeyboardHookListener[0]);
      }
      try
      {
        Thread.sleep(15);
      }
      catch (InterruptedException e)
      {
      }
      byte[] now = keymap();
      for (int code = 0; code < 256; code++)
      {
        int bit = 1 << (code & 7);
        if ((now[code >> 3] & bit) == (last[code >> 3] & bit))
          continue;
        int type = (now[code >> 3] & bit) != 0 ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED;
        int keysym = keysym(code), time = (int) (System.nanoTime() / 1000000);
        for (int i = 0; i < listeners.length; i++)
          listeners[i].globalKeybdEvent(type, code, keysym, time);
      }
      last = now;
    }
  }

  // One bit a keycode (bit code % 8 of byte code / 8), set while the key is down
  private synchronized byte[] keymap()
  {
    byte[] keys = new byte[32];
    if (display != null)
      x11.XQueryKeymap(display, keys);
    return keys;
  }

  private synchronized int keysym(int code)
  {
    X11.KeySym keysym = x11.XKeycodeToKeysym(display, (byte) code, 0);
    return keysym == null ? 0 : keysym.intValue();
  }

  // {x, y, button and modifier mask} of the pointer, or null
  private synchronized int[] pointer()
  {
    if (display == null)
      return null;
    IntByReference x = new IntByReference(), y = new IntByReference(), mask = new IntByReference();
    if (!x11.XQueryPointer(display, root, new X11.WindowByReference(), new X11.WindowByReference(), x, y,
      new IntByReference(), new IntByReference(), mask))
      return null;
    return new int[] { x.getValue(), y.getValue(), mask.getValue() };
  }

  private long rootId()
  {
    return root == null ? 0 : root.longValue();
  }

  private long activeWindow()
  {
    long[] active = longs(rootId(), "_NET_ACTIVE_WINDOW");
    return active.length > 0 ? active[0] : 0;
  }

  /**
   * Fills the window's fields from the server; false (and valid false) once the window is gone.
   */
  private synchronized boolean fill(Window w)
  {
    X11.XWindowAttributes attr = new X11.XWindowAttributes();
    if (display == null || x11.XGetWindowAttributes(display, new X11.Window(w.id), attr) == 0)
    {
      w.valid = false;
      return false;
    }
    IntByReference x = new IntByReference(), y = new IntByReference();
    x11.XTranslateCoordinates(display, new X11.Window(w.id), root, 0, 0, x, y, new X11.WindowByReference());
    w.rect = new Rectangle(x.getValue(), y.getValue(), attr.width, attr.height);
    long[] frame = longs(w.id, "_NET_FRAME_EXTENTS"); // left, right, top, bottom
    if (frame.length == 4)
      w.rect.setBounds(w.rect.x - (int) frame[0], w.rect.y - (int) frame[2],
        w.rect.width + (int) (frame[0] + frame[1]), w.rect.height + (int) (frame[2] + frame[3]));
    w.state = WindowState.Normal;
    long hidden = atom("_NET_WM_STATE_HIDDEN").longValue();
    for (long s : longs(w.id, "_NET_WM_STATE"))
    {
      if (s == hidden)
        w.state = WindowState.Minimized;
    }
    w.visible = attr.map_state == X11.IsViewable || w.state == WindowState.Minimized;
    w.name = text(w.id, "_NET_WM_NAME");
    if (w.name == null)
      w.name = text(w.id, "WM_NAME");
    long[] pid = longs(w.id, "_NET_WM_PID");
    w.pid = pid.length > 0 ? (int) pid[0] : 0;
    w.pimage = w.pid > 0 ? procValue("/proc/" + w.pid + "/status", "Name") : null;
    w.foreground = w.id == activeWindow();
    w.valid = true;
    return true;
  }

  private synchronized X11.Atom atom(String name)
  {
    X11.Atom a = atoms.get(name);
    if (a == null)
    {
      a = x11.XInternAtom(display, name, false);
      atoms.put(name, a);
    }
    return a;
  }

  private long[] longs(long window, String property)
  {
    Object value = property(window, property);
    return value instanceof long[] ? (long[]) value : new long[0];
  }

  private String text(long window, String property)
  {
    Object value = property(window, property);
    if (!(value instanceof byte[]))
      return null;
    boolean utf8 = property.startsWith("_NET"); // _NET_WM_NAME is UTF-8, WM_NAME Latin-1
    return new String((byte[]) value, utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
  }

  /**
   * A window property: long[] for 32-bit items, byte[] for 8-bit ones, null when absent.
   */
  private synchronized Object property(long window, String property)
  {
    if (display == null || window == 0)
      return null;
    X11.AtomByReference type = new X11.AtomByReference();
    IntByReference format = new IntByReference();
    NativeLongByReference count = new NativeLongByReference(), after = new NativeLongByReference();
    PointerByReference data = new PointerByReference();
    if (x11.XGetWindowProperty(display, new X11.Window(window), atom(property), new NativeLong(0),
      new NativeLong(1 << 20), false, new X11.Atom(X11.AnyPropertyType), type, format, count, after, data) != X11.Success
      || data.getValue() == null)
      return null;
    Pointer p = data.getValue();
    int n = (int) count.getValue().longValue();
    Object value = null;
    if (format.getValue() == 32)
    {
      long[] items = new long[n];
      for (int i = 0; i < n; i++)
        items[i] = p.getNativeLong((long) i * NativeLong.SIZE).longValue();
      value = items;
    }
    else if (format.getValue() == 8)
    {
      value = p.getByteArray(0, n);
    }
    x11.XFree(p);
    return value;
  }

  private synchronized void clientMessage(long window, String type, long... values)
  {
    if (display == null)
      return;
    X11.XEvent event = new X11.XEvent();
    event.type = X11.ClientMessage;
    event.setType(X11.XClientMessageEvent.class);
    event.xclient.type = X11.ClientMessage;
    event.xclient.send_event = 1;
    event.xclient.display = display;
    event.xclient.window = new X11.Window(window);
    event.xclient.message_type = atom(type);
    event.xclient.format = 32;
    event.xclient.data.setType(NativeLong[].class);
    for (int i = 0; i < values.length; i++)
      event.xclient.data.l[i] = new NativeLong(values[i]);
    x11.XSendEvent(display, root, 0, new NativeLong(X11.SubstructureRedirectMask | X11.SubstructureNotifyMask), event);
    x11.XFlush(display);
  }
}

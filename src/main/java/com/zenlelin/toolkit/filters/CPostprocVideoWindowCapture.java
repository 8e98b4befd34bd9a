/*
 * Restricts a captured video frame to chosen desktop windows and gates input events by the same
 * choice. preprocess parses the filter parameter string, walks the native window list, keeps the
 * on-screen rectangles of the windows that match the current mode and lets windows above cut those
 * rectangles down. It then shrinks the capture area to their bounding box and stores the
 * rectangles relative to the old area origin. process must run after preprocess, because it fills
 * every pixel outside those stored rectangles. validate_event reuses the parsed selection to allow
 * or block mouse and keyboard events, and an optional callback receives the selected windows with
 * their title strips.
 */
package com.zenlelin.toolkit.filters;

import java.awt.Point;
import java.awt.Rectangle;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.toolkit.util.NativeApi;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.TreeMap;

public class CPostprocVideoWindowCapture implements IPostprocVideoFilter
{
    /**
     * Null until the first preprocess call, and process does nothing while it is null; after
     * preprocess it holds rectangles relative to the area origin that preprocess was given.
     */
    protected ArrayList visibleRects = null;
    protected CPostprocVideoWindowCapture.ICallback callback = null;
    /**
     * Layout of the title strip inside each window: x and y are insets, width is the smallest
     * strip piece kept and height is the strip height. Null turns off title-strip tracking.
     */
    protected Rectangle panelRect = null;
    protected String params = null;
    protected String windowName = null;
    /**
     * One of "window", "name", "top" or "top-ext"; preprocess stops its window walk at the first
     * window that reaches the mode check under any other value.
     */
    protected String mode = "window";
    protected boolean includeOverlap = false;
    /**
     * These four lists are replaced with new ones, never cleared in place, each time ParseParams
     * sees a different parameter string.
     */
    protected ArrayList windowIds = new ArrayList();
    protected ArrayList hiddenWindowIds = new ArrayList();
    protected ArrayList processIds = new ArrayList();
    protected ArrayList imagePaths = new ArrayList();

    public CPostprocVideoWindowCapture()
    {
    }

    public CPostprocVideoWindowCapture(CPostprocVideoWindowCapture.ICallback callback)
    {
        this.callback = callback;
    }

    public void destroy()
    {
    }

    /**
     * Splits the part of source not covered by cut into rectangles.
     * Bits of skipSides suppress the left (1), right (2), top (4) and bottom (8) pieces.
     */
    public static ArrayList subtract_rect(Rectangle source, Rectangle cut, int skipSides)
    {
        ArrayList result = new ArrayList();
        // The cut is clipped to source first, so every piece lies inside source. Left and right
        // pieces span the full source height, while top and bottom pieces span only the overlap
        // width, so no two pieces overlap. Example: source (0,0,10,10) and cut (3,3,4,4) give left
        // (0,0,3,10), right (7,0,3,10), top (3,0,4,3) and bottom (3,7,4,3).
        Rectangle overlap = source.intersection(cut);

        if (overlap.isEmpty())
        {
            result.add(source);
            return result;
        }
        else
        {
            if (source.x < overlap.x && (skipSides & 1) == 0)
            {
                result.add(new Rectangle(source.x, source.y, overlap.x - source.x, source.height));
            }

            if (source.x + source.width > overlap.x + overlap.width && (skipSides & 2) == 0)
            {
                result.add(new Rectangle(overlap.x + overlap.width, source.y, source.x + source.width - overlap.x - overlap.width, source.height));
            }

            if (source.y < overlap.y && (skipSides & 4) == 0)
            {
                result.add(new Rectangle(overlap.x, source.y, overlap.width, overlap.y - source.y));
            }

            if (source.y + source.height > overlap.y + overlap.height && (skipSides & 8) == 0)
            {
                result.add(new Rectangle(overlap.x, overlap.y + overlap.height, overlap.width, source.y + source.height - overlap.y - overlap.height));
            }

            return result;
        }
    }

    /** Decodes %XX hex escapes in a file name. */
    public static String decode_filename(String name)
    {
        if (name == null)
        {
            return null;
        }
        else
        {
            // Decodes in place: out never passes in, so each output char overwrites a char that
            // has already been read.
            char[] chars = name.toCharArray();
            int out = 0;
            int in = 0;

            while (in < chars.length)
            {
                chars[out] = chars[in];

                // A '%' is decoded only when two hex digits follow it. Otherwise it is copied as
                // it is. Example: "a%2Fb" gives "a/b", while "a%2" and "a%zz" stay unchanged.
                if (chars[in] == '%' && in + 2 < chars.length && Character.digit(chars[in + 1], 16) >= 0 && Character.digit(chars[in + 2], 16) >= 0)
                {
                    chars[out] = (char)Integer.parseInt(name.substring(in + 1, in + 3), 16);
                    in += 2;
                }

                ++in;
                ++out;
            }

            return new String(chars, 0, out);
        }
    }

    /**
     * Gathers the bounds of every configuration of every screen device, listing equal bounds once.
     * When desktop is given, it is reset and then grown to the union of those bounds.
     */
    public static Rectangle[] get_desktoprect(Rectangle desktop)
    {
        ArrayList screens = new ArrayList();

        if (desktop != null)
        {
            desktop.setBounds(0, 0, 0, 0);
        }

        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

        for (int deviceIndex = 0; deviceIndex < devices.length; ++deviceIndex)
        {
            GraphicsConfiguration[] configurations = devices[deviceIndex].getConfigurations();

            for (int configIndex = 0; configIndex < configurations.length; ++configIndex)
            {
                java.awt.Rectangle bounds = configurations[configIndex].getBounds();
                Rectangle screen = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);

                // Rectangle.equals compares position and size, so configurations that share the
                // same bounds add only one screen.
                if (!screens.contains(screen))
                {
                    screens.add(screen);

                    if (desktop != null)
                    {
                        desktop.setBounds(desktop.union(screen));
                    }
                }
            }
        }

        return (Rectangle[])screens.toArray(new Rectangle[screens.size()]);
    }

    /** Returns the parts of bounds (or of the union of rects) not covered by any of rects. */
    public static Rectangle[] InvertRectangles(Rectangle[] rects, Rectangle bounds)
    {
        if (bounds == null)
        {
            bounds = new Rectangle();

            for (int rectIndex = 0; rectIndex < rects.length; ++rectIndex)
            {
                if (bounds != null)
                {
                    bounds.setBounds(bounds.union(rects[rectIndex]));
                }
            }
        }

        ArrayList remaining = new ArrayList();
        // Works on a copy, so the caller's bounds rectangle is never changed.
        remaining.add(new Rectangle(bounds));

        for (int rectIndex = 0; rectIndex < rects.length; ++rectIndex)
        {
            Rectangle cut = rects[rectIndex];
            int pieceIndex = 0;

            // Any piece that overlaps the cut is replaced by its leftover pieces, which are added
            // at the end. Those pieces are checked again in this pass but can no longer overlap
            // the cut, so the loop ends. Example: bounds (0,0,300,100) with rects (0,0,100,100)
            // and (100,0,100,100) leaves only (200,0,100,100).
            while (pieceIndex < remaining.size())
            {
                Rectangle piece = (Rectangle)remaining.get(pieceIndex);
                Rectangle overlap = piece.intersection(cut);

                if (!overlap.isEmpty())
                {
                    remaining.remove(pieceIndex);
                    remaining.addAll(subtract_rect(piece, overlap, 0));
                }
                else
                {
                    ++pieceIndex;
                }
            }
        }

        return (Rectangle[])remaining.toArray(new Rectangle[remaining.size()]);
    }

    /**
     * Returns ext in every case and adds a title strip only when all three inputs are non-null and
     * the strip passes the size checks.
     */
    public CPostprocVideoWindowCapture.WindowExt InitWindowTitle(CPostprocVideoWindowCapture.WindowExt ext, Rectangle desktopRect, Rectangle[] offscreenRects)
    {
        if (desktopRect == null)
        {
            return ext;
        }
        else if (offscreenRects == null)
        {
            return ext;
        }
        else if (this.panelRect == null)
        {
            return ext;
        }
        else
        {
            // The strip starts panelRect.x and panelRect.y inside the window's top-left corner, is
            // narrowed by panelRect.x on both sides and is clipped to the desktop. Example: window
            // (100,50,800,600) with panel (10,5,200,30) gives strip (110,55,780,30).
            Rectangle title = (new Rectangle(ext.window.rect.x + this.panelRect.x, ext.window.rect.y + this.panelRect.y, ext.window.rect.width - this.panelRect.x * 2, this.panelRect.height)).intersection(desktopRect);

            // The strip is kept only if it is at least panelRect.width wide, ends inside the
            // window and lost none of its height to clipping. The example strip passes: 780 >=
            // 200, 85 <= 650 and 30 >= 30.
            if (title.width >= this.panelRect.width && title.y + title.height <= ext.window.rect.y + ext.window.rect.height && title.height >= this.panelRect.height)
            {
                ext.rcTitle.add(title);

                for (int rectIndex = 0; rectIndex < offscreenRects.length; ++rectIndex)
                {
                    // Removes the parts of the strip that fall on no screen, dropping pieces
                    // narrower than panelRect.width.
                    ext.SubtractRect(offscreenRects[rectIndex], this.panelRect.width);
                }

                return ext;
            }
            else
            {
                return ext;
            }
        }
    }

    public void SetPanelParams(Rectangle panel)
    {
        // Copies the argument, so later changes to the caller's rectangle do not reach the filter.
        this.panelRect = new Rectangle(panel);

        if (this.panelRect == null)
        {
            return;
        }
        else if (this.panelRect.x < 0)
        {
            this.panelRect = null;
            return;
        }
        else if (this.panelRect.y < 0)
        {
            this.panelRect = null;
            return;
        }
        else if (this.panelRect.width <= 0)
        {
            this.panelRect = null;
            return;
        }
        else if (this.panelRect.height <= 0)
        {
            this.panelRect = null;
        }
    }

    /** Parses either "name:<title>" or "&"-separated "key:value" pairs; skipped if unchanged. */
    protected void ParseParams(String newParams)
    {
        // The string is parsed again only when it differs from the last one or either is null. The
        // stored string is updated before parsing, so a string that throws part way is not parsed
        // again on later calls and its partial results stay in place.
        if (this.params == null || newParams == null || !this.params.equals(newParams))
        {
            this.params = newParams;
            this.windowName = null;
            this.mode = "window";
            this.includeOverlap = false;
            this.windowIds = new ArrayList();
            this.hiddenWindowIds = new ArrayList();
            this.processIds = new ArrayList();
            this.imagePaths = new ArrayList();

            if (newParams == null)
            {
                return;
            }
            else if (newParams.startsWith("name:"))
            {
                // Everything after the first ':' becomes the title, separators included. Example:
                // "name:Editor & Co" gives windowName "Editor & Co".
                this.windowName = newParams.substring(newParams.indexOf(58) + 1);
                this.mode = "name";
            }
            else
            {
                // Example: "wnd:12,34&pid:500&mode:top&over:1" gives windowIds [12, 34],
                // processIds [500], mode "top" and includeOverlap true.
                String[] parts = newParams.split("&");

                for (int partIndex = 0; partIndex < parts.length; ++partIndex)
                {
                    String key = parts[partIndex];
                    String value = null;
                    // Splits at the first ':' only, so a value may itself contain ':'. A part with
                    // no ':' has a null value and every key below ignores it.
                    int separator = key.indexOf(58);

                    if (separator >= 0)
                    {
                        value = key.substring(separator + 1);
                        key = key.substring(0, separator);
                    }

                    if (key.compareTo("wnd") == 0)
                    {
                        if (value != null)
                        {
                            String[] items = value.split(",");

                            for (int itemIndex = 0; itemIndex < items.length; ++itemIndex)
                            {
                                // A non-numeric item throws NumberFormatException out of
                                // ParseParams, and any ids added before it stay in the list.
                                long windowId = Long.parseLong(items[itemIndex]);

                                if (!this.windowIds.contains(Long.valueOf(windowId)))
                                {
                                    this.windowIds.add(Long.valueOf(windowId));
                                }
                            }
                        }
                    }
                    else if (key.compareTo("wndhide") == 0)
                    {
                        if (value != null)
                        {
                            String[] items = value.split(",");

                            for (int itemIndex = 0; itemIndex < items.length; ++itemIndex)
                            {
                                long windowId = Long.parseLong(items[itemIndex]);

                                if (!this.hiddenWindowIds.contains(Long.valueOf(windowId)))
                                {
                                    this.hiddenWindowIds.add(Long.valueOf(windowId));
                                }
                            }
                        }
                    }
                    else if (key.compareTo("pid") == 0)
                    {
                        if (value != null)
                        {
                            String[] items = value.split(",");

                            for (int itemIndex = 0; itemIndex < items.length; ++itemIndex)
                            {
                                int processId = Integer.parseInt(items[itemIndex]);

                                if (!this.processIds.contains(Integer.valueOf(processId)))
                                {
                                    this.processIds.add(Integer.valueOf(processId));
                                }
                            }
                        }
                    }
                    else if (key.compareTo("pimg") == 0)
                    {
                        if (value != null)
                        {
                            // The image path is %XX-decoded, so a path can carry '&' or ':'
                            // encoded as escapes that would otherwise split the string.
                            String imagePath = decode_filename(value);

                            if (!this.imagePaths.contains(imagePath))
                            {
                                this.imagePaths.add(imagePath);
                            }
                        }
                    }
                    else if (key.compareTo("mode") == 0)
                    {
                        if (value != null)
                        {
                            this.mode = value;
                        }
                    }
                    else if (key.compareTo("over") == 0 && value != null)
                    {
                        int overlap = Integer.parseInt(value);
                        // Any non-zero integer turns overlap keeping on.
                        this.includeOverlap = overlap != 0;
                    }
                }
            }
        }
    }

    public void preprocess(Rectangle area, long timestamp, CVHAMFData data, String filterParams)
    {
        this.ParseParams(filterParams);
        Rectangle desktopRect = null;
        Rectangle[] offscreenRects = null;

        // Offscreen desktop regions are needed only to trim title strips, so they are computed
        // only while title tracking is on.
        if (this.panelRect != null)
        {
            desktopRect = new Rectangle();
            offscreenRects = InvertRectangles(get_desktoprect(desktopRect), desktopRect);
        }

        this.visibleRects = new ArrayList();
        NativeApi.Window[] windows = NativeApi.getNativeApi().EnumWindows(NativeApi.EnumWindowsFlags.SkipHidden.val());
        ArrayList selected = new ArrayList();
        TreeMap topWindows = new TreeMap();
        int index = windows.length - 1;

        // Walk the windows from bottom to top so upper windows cover lower ones
        while (true)
        {
            if (index >= 0)
            {
                // Off Linux, windows reported as not visible or as minimized are skipped entirely
                // and neither cut nor get captured.
                if (!System.getProperty("os.name").toLowerCase().equals("linux") && (!windows[index].visible || windows[index].state == NativeApi.Window.WindowState.Minimized))
                {
                    --index;
                    continue;
                }

                // Skips windows with the two toolbar and laser-pen titles and the two shell image
                // paths, so these windows never hide or join the capture.
                if (windows[index].name != null && (windows[index].name.equals("ZenlelinScreenShare:Toolbar") || windows[index].name.equals("ZenlelinScreenShare:LaserPen")) || windows[index].pimage != null && (windows[index].pimage.equals("/usr/bin/unity-2d-shell") || windows[index].pimage.equals("/usr/bin/unity-2d-panel")))
                {
                    --index;
                    continue;
                }

                if (this.panelRect != null)
                {
                    // Every window that reaches this point, whether it is captured or not, cuts
                    // the title strips of windows selected below it.
                    for (int selectedIndex = 0; selectedIndex < selected.size(); ++selectedIndex)
                    {
                        ((CPostprocVideoWindowCapture.WindowExt)selected.get(selectedIndex)).SubtractRect(windows[index].rect, this.panelRect.width);
                    }
                }

                Rectangle clipped = windows[index].rect.intersection(area);

                if (clipped.isEmpty())
                {
                    --index;
                    continue;
                }

                // Unless overlap keeping is on, each window inside the area removes its rectangle
                // from the rectangles already collected, so windows above, including hidden-listed
                // ones, cover captured windows below.
                if (!this.includeOverlap)
                {
                    int rectIndex = 0;

                    while (rectIndex < this.visibleRects.size())
                    {
                        Rectangle visible = (Rectangle)this.visibleRects.get(rectIndex);
                        Rectangle overlap = visible.intersection(clipped);

                        if (!overlap.isEmpty())
                        {
                            this.visibleRects.remove(rectIndex);
                            this.visibleRects.addAll(subtract_rect(visible, overlap, 0));
                        }
                        else
                        {
                            ++rectIndex;
                        }
                    }
                }

                // Windows listed under "wndhide" are never captured, but they have already cut the
                // lower windows above.
                if (this.hiddenWindowIds.contains(Long.valueOf(windows[index].id)))
                {
                    --index;
                    continue;
                }

                if (this.mode.equals("name"))
                {
                    // Matches on a substring of the window title.
                    if (windows[index].name != null && windows[index].name.contains(this.windowName))
                    {
                        this.visibleRects.add(clipped);
                        selected.add(this.InitWindowTitle(new CPostprocVideoWindowCapture.WindowExt(this, windows[index]), desktopRect, offscreenRects));
                    }
                }
                else if (this.mode.equals("window"))
                {
                    // A window is captured if its process id, its window id or its image path is
                    // listed.
                    if (this.processIds.contains(Integer.valueOf(windows[index].pid)) || this.windowIds.contains(Long.valueOf(windows[index].id)) || this.imagePaths.contains(windows[index].pimage))
                    {
                        this.visibleRects.add(clipped);
                        selected.add(this.InitWindowTitle(new CPostprocVideoWindowCapture.WindowExt(this, windows[index]), desktopRect, offscreenRects));
                    }
                }
                else
                {
                    // An unknown mode ends the walk here, keeping only what was collected so far.
                    if (!this.mode.equals("top-ext") && !this.mode.equals("top"))
                    {
                        break;
                    }

                    // In the top modes, the lowest listed window of a process becomes that
                    // process's anchor, and every window of the same process above it is selected.
                    // In "top" its capture is clipped to the anchor's rectangle, while "top-ext"
                    // keeps all of it. A window is still selected even when its clipped capture is
                    // empty.
                    if (topWindows.containsKey(Integer.valueOf(windows[index].pid)))
                    {
                        Rectangle captured = clipped;

                        if (this.mode.equals("top"))
                        {
                            captured = clipped.intersection(((NativeApi.Window)topWindows.get(Integer.valueOf(windows[index].pid))).rect);
                        }

                        if (!captured.isEmpty())
                        {
                            this.visibleRects.add(captured);
                        }

                        selected.add(this.InitWindowTitle(new CPostprocVideoWindowCapture.WindowExt(this, windows[index]), desktopRect, offscreenRects));
                    }
                    else if (this.windowIds.contains(Long.valueOf(windows[index].id)))
                    {
                        this.visibleRects.add(clipped);
                        selected.add(this.InitWindowTitle(new CPostprocVideoWindowCapture.WindowExt(this, windows[index]), desktopRect, offscreenRects));
                        topWindows.put(Integer.valueOf(windows[index].pid), windows[index]);
                    }
                }

                --index;
                continue;
            }

            break;
        }

        if (this.callback != null)
        {
            // The callback receives the selected windows in bottom-to-top order, including those
            // whose title list is empty.
            CPostprocVideoWindowCapture.WindowExt[] exts = (CPostprocVideoWindowCapture.WindowExt[])selected.toArray(new CPostprocVideoWindowCapture.WindowExt[selected.size()]);
            this.callback.SelectedWindows(exts);
        }

        // With nothing visible, bounds stays a zero-size rectangle at the origin and the area
        // collapses to it.
        Rectangle bounds = new Rectangle();

        if (this.visibleRects.size() > 0)
        {
            // A copy keeps the union from sharing the first stored rectangle, which is translated
            // below.
            bounds = new Rectangle((Rectangle)this.visibleRects.get(0));
        }

        for (int rectIndex = 1; rectIndex < this.visibleRects.size(); ++rectIndex)
        {
            bounds = bounds.union((Rectangle)this.visibleRects.get(rectIndex));
        }

        // Translation happens after the union, so bounds stays in screen coordinates while the
        // stored rectangles become relative to the incoming area's origin.
        for (int rectIndex = 0; rectIndex < this.visibleRects.size(); ++rectIndex)
        {
            ((Rectangle)this.visibleRects.get(rectIndex)).translate(-area.x, -area.y);
        }

        // area is an output parameter: the caller sees it replaced by the bounding box of the
        // visible rectangles.
        area.setBounds(bounds);
    }

    public void process(int[] pixels, int width, int height, int format, long timestamp, CVHAMFData data, String filterParams)
    {
        if (pixels == null)
        {
            return;
        }
        else if (pixels.length < width * height)
        {
            // Frames whose buffer is smaller than width times height are left untouched.
            return;
        }
        else if (this.visibleRects == null)
        {
            return;
        }
        else
        {
            ArrayList masked = new ArrayList();
            // Starts from the whole frame and carves out each visible rectangle, leaving pieces
            // that cover exactly the pixels to fill.
            masked.add(new Rectangle(0, 0, width, height));

            for (int visibleIndex = 0; visibleIndex < this.visibleRects.size(); ++visibleIndex)
            {
                int maskedIndex = 0;

                while (maskedIndex < masked.size())
                {
                    if (((Rectangle)masked.get(maskedIndex)).intersects((Rectangle)this.visibleRects.get(visibleIndex)))
                    {
                        // subtract_rect clips the cut to the piece, so visible rectangles that
                        // extend past the frame edge still carve only pixels inside it.
                        masked.addAll(subtract_rect((Rectangle)masked.remove(maskedIndex), (Rectangle)this.visibleRects.get(visibleIndex), 0));
                    }
                    else
                    {
                        ++maskedIndex;
                    }
                }
            }

            // Fill everything outside the captured windows
            for (int maskedIndex = 0; maskedIndex < masked.size(); ++maskedIndex)
            {
                Rectangle rect = (Rectangle)masked.get(maskedIndex);

                for (int row = 0; row < rect.height; ++row)
                {
                    // Row offset into the row-major buffer. Every piece lies inside
                    // (0,0,width,height), so the index stays in range.
                    int offset = (rect.y + row) * width + rect.x;
                    int column;

                    // Format 1 fills with a fixed colour constant, and every other format fills
                    // with zero.
                    if (format == 1)
                    {
                        for (column = 0; column < rect.width; ++offset)
                        {
                            pixels[offset] = 8421376;
                            ++column;
                        }
                    }
                    else
                    {
                        for (column = 0; column < rect.width; ++offset)
                        {
                            pixels[offset] = 0;
                            ++column;
                        }
                    }
                }
            }
        }
    }

    public boolean validate_event(InputEvent event, String filterParams)
    {
        // Event checks parse the same parameter string as preprocess, so both follow one
        // selection.
        this.ParseParams(filterParams);
        String type = event.type;

        // Only presses, wheel moves and key presses or releases are filtered, and every other
        // event type passes.
        if (!type.equals("mousePress") && !type.equals("mouseWheel") && !type.equals("keybdPress") && !type.equals("keybdRelease"))
        {
            return true;
        }
        else
        {
            NativeApi.Window target;

            // A mouse press is checked against the window under the pointer, while wheel and key
            // events are checked against the foreground window.
            if (event.type.equals("mousePress"))
            {
                target = NativeApi.getNativeApi().get_WindowFromPoint(new Point(event.x, event.y));
            }
            else
            {
                target = NativeApi.getNativeApi().get_ForegroundWindow();
            }

            if (target == null)
            {
                // When no target window is found, the event is blocked.
                return false;
            }
            else if (this.mode.equals("name"))
            {
                if (target.name != null && target.name.contains(this.windowName))
                {
                    return true;
                }
            }
            else if (this.mode.equals("window"))
            {
                if (this.processIds.contains(Integer.valueOf(target.pid)) || this.windowIds.contains(Long.valueOf(target.id)) || this.imagePaths.contains(target.pimage))
                {
                    return true;
                }
            }
            else if (this.mode.equals("top-ext") || this.mode.equals("top"))
            {
                NativeApi.Window[] windows = NativeApi.getNativeApi().EnumWindows(NativeApi.EnumWindowsFlags.SkipHidden.val());
                boolean targetSeen = false;

                // Allows the event if the target's process has a listed window at or after the
                // target in enumeration order, which is the part preprocess walks before the
                // target. This follows the anchor rule used in the top modes.
                for (int windowIndex = 0; windowIndex < windows.length; ++windowIndex)
                {
                    if (windows[windowIndex].id == target.id)
                    {
                        targetSeen = true;
                    }

                    if (targetSeen && windows[windowIndex].pid == target.pid && this.windowIds.contains(Long.valueOf(windows[windowIndex].id)))
                    {
                        return true;
                    }
                }
            }

            // Reached for unknown modes and for targets that match nothing.
            return false;
        }
    }

    /**
     * Receives the windows that preprocess selected.
     */
    public interface ICallback
    {
        /**
         * Called once per preprocess with the windows selected during that pass.
         */
        public void SelectedWindows(CPostprocVideoWindowCapture.WindowExt[] windows);
    }

    /**
     * Pairs one native window with its title-strip rectangles. rcTitle stays empty unless
     * InitWindowTitle accepted a strip.
     */
    public class WindowExt {

        public NativeApi.Window window;
        public ArrayList rcTitle;

        WindowExt(com.zenlelin.toolkit.filters.CPostprocVideoWindowCapture capture, NativeApi.Window window) {
            this.window = null;
            rcTitle = new ArrayList();
            this.window = window;
        }

        /**
         * Subtract separating rectangles from some rectangles in this window.
         */
        final void SubtractRect(Rectangle rc, int minWidthNotToSubtract) {
            int j = 0;

            while (j < rcTitle.size()) {
                Rectangle rcTarget = (Rectangle)rcTitle.get(j);
                Rectangle rcCut = rcTarget.intersection(rc);

                if (!rcCut.isEmpty()) {

                    // After the removal, index j is examined again because the next entry shifts
                    // into it. New pieces are added at the end and cannot overlap rc, so the loop
                    // ends.
                    rcTitle.remove(j);

                    // Mask 12 drops the top and bottom pieces, so a strip is only split into left
                    // and right parts and keeps its height. Pieces narrower than the minimum are
                    // discarded. Example: strip (110,55,780,30) cut by window (400,0,300,500)
                    // keeps (110,55,290,30) and drops (700,55,190,30) when the minimum is 200.
                    ArrayList rcSubRects = CPostprocVideoWindowCapture.subtract_rect(rcTarget, rcCut, 12);
                    for (int k = 0; k < rcSubRects.size(); k++) {
                        Rectangle rcPending = (Rectangle)rcSubRects.get(k);

                        if (rcPending.width >= minWidthNotToSubtract) {
                            /// Adapt it.
                            rcTitle.add(rcPending);
                        }
                    }

                }
                else {
                    /// No cut.
                    j++;
                }
            }
        }
    }
}

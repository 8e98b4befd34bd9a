package com.zenlelin.toolkit.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Rectangle;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The Linux native API under X (Xvfb and openbox in CI): the window list and foreground window
 * that CToolkitApp enumwindows prints, and the load that its cpu mode prints.
 */
class NativeApiTest {

	private static final NativeApi.INativeApi api = NativeApi.getNativeApi();

	/** Polls for up to five seconds until the supplier gives a non-null value. */
	private static <T> T await(Supplier<T> probe) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			T value = probe.get();
			if (value != null)
				return value;
			Thread.sleep(50);
		}
		return null;
	}

	private static JFrame open(String title, Rectangle bounds) throws Exception {
		JFrame[] frame = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new JFrame(title);
			frame[0].setBounds(bounds);
			frame[0].setVisible(true);
		});
		return frame[0];
	}

	private static NativeApi.Window find(String title, Rectangle rect, NativeApi.Window.WindowState state) {
		for (NativeApi.Window w : api.EnumWindows(NativeApi.EnumWindowsFlags.All.val()))
			if (title.equals(w.name) && (rect == null || rect.equals(w.rect)) && w.state == state)
				return w;
		return null;
	}

	@Test
	void listsAnOpenWindowWithPidAndRectangleAndNamesItForeground() throws Exception {
		String title = "NativeApiTest window " + System.nanoTime();
		Rectangle bounds = new Rectangle(60, 70, 300, 200);
		JFrame frame = open(title, bounds);
		try {
			NativeApi.Window w = await(() -> find(title, bounds, NativeApi.Window.WindowState.Normal));
			assertNotNull(w, "window with its rectangle in EnumWindows");
			assertEquals(ProcessHandle.current().pid(), w.pid);
			assertTrue(w.visible && w.valid);
			assertEquals("java", w.pimage);

			api.set_ForegroundWindow(w);
			NativeApi.Window fg = await(() -> {
				NativeApi.Window f = api.get_ForegroundWindow();
				return f != null && f.id == w.id ? f : null;
			});
			assertNotNull(fg, "foreground window");
			assertEquals(title, fg.name);
			assertTrue(fg.foreground);
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void reportsMinimizedWindowsAndInvalidatesClosedOnes() throws Exception {
		String title = "NativeApiTest minimized " + System.nanoTime();
		JFrame frame = open(title, new Rectangle(400, 300, 200, 150));
		try {
			assertNotNull(await(() -> find(title, null, NativeApi.Window.WindowState.Normal)));
			SwingUtilities.invokeAndWait(() -> frame.setExtendedState(Frame.ICONIFIED));
			NativeApi.Window w = await(() -> find(title, null, NativeApi.Window.WindowState.Minimized));
			assertNotNull(w, "minimized window in EnumWindows");

			SwingUtilities.invokeAndWait(frame::dispose);
			assertNotNull(await(() -> {
				api.UpdateWindow(w);
				return w.valid ? null : w;
			}), "a closed window turns invalid");
		} finally {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void cpuLoadIsAShareOfOne() throws Exception {
		NativeApi.INativeApiCpuLoad ctx = api.get_CpuLoadCtx();
		synchronized (ctx) {
			ctx.wait(500);
		}
		double load = ctx.get_CpuLoad();
		assertTrue(load >= 0 && load <= 1, "load " + load);
	}
}

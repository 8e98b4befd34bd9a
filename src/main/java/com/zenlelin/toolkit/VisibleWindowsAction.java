package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.NativeApi;
import com.zenlelin.toolkit.util.NativeApi.EnumWindowsFlags;

import java.security.PrivilegedAction;

/**
 * Lists only visible native windows; returns null if enumeration fails.
 */
class VisibleWindowsAction implements PrivilegedAction<Object> {
	final CToolkitImpl toolkit;
	
	VisibleWindowsAction(CToolkitImpl inst) {
		toolkit = inst;
	}
	
	public NativeApi.Window[] run() {
		NativeApi.Window[] list = null;
		try {
			list = NativeApi.getNativeApi().EnumWindows(EnumWindowsFlags.SkipHidden.val());
		} catch (Exception ex) {
		}
		
		return list;
	}
}

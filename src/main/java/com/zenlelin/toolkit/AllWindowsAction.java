package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.NativeApi;
import com.zenlelin.toolkit.util.NativeApi.EnumWindowsFlags;

import java.security.PrivilegedAction;

/**
 * Lists all native windows, hidden ones included; returns null if enumeration fails.
 */
class AllWindowsAction implements PrivilegedAction<Object> {
	final CToolkitImpl toolkit;
	
	AllWindowsAction(CToolkitImpl inst) {
		toolkit = inst;
	}
	
	public NativeApi.Window[] run() {
		NativeApi.Window[] list = null;
		try {
			list = NativeApi.getNativeApi().EnumWindows(EnumWindowsFlags.All.val());
		} catch (Exception ex) {
		}
		
		return list;
	}
}

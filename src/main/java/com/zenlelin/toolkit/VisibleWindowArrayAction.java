package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.NativeApi;
import com.zenlelin.toolkit.util.NativeApi.Window;
import com.zenlelin.toolkit.util.EnumFilter;

import java.security.PrivilegedAction;

class VisibleWindowArrayAction implements PrivilegedAction {

	VisibleWindowArrayAction(CToolkitImpl owner) {
		this.owner = owner;
	}

	final CToolkitImpl owner;

	public Window[] run() {

		Window[] windows = null;
		
		try {
			
			windows = NativeApi.getNativeApi().EnumWindows(EnumFilter.SkipHidden.getValue());
			
		} catch (Exception e) {
			
			;
			
		}
		
		return windows;

	}

}

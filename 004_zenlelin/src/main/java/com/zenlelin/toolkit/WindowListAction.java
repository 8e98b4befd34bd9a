package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.NativeApi;
import com.zenlelin.toolkit.util.NativeApi.EnumWindowsFlags;

import java.security.PrivilegedAction;

class WindowListAction implements PrivilegedAction<Object> {
	final CToolkitImpl toolkit;
	
	WindowListAction(CToolkitImpl inst) {
		toolkit = inst;
	}
	
	/**
	 * Each window becomes id,pid,x,y,width,height,visible,state,name,pimage, and entries are
	 * joined by "|JSC|". On failure this returns whatever was built so far, possibly an empty
	 * string.
	 */
	public String run() {
		String list = "";
		try {
			NativeApi.Window[] windows = NativeApi.getNativeApi().EnumWindows(EnumWindowsFlags.SkipHidden.val());
			for(int i = 0; i < windows.length; i++) {
				if (list.length() > 0) { list += "|JSC|"; }
				list += windows[i].id;
				list += ",";
				list += windows[i].pid;
				list += ",";
				list += windows[i].rect.x;
				list += ",";
				list += windows[i].rect.y;
				list += ",";
				list += windows[i].rect.width;
				list += ",";
				list += windows[i].rect.height;
				list += ",";
				list += windows[i].visible;
				list += ",";
				list += windows[i].state;
				list += ",";
				list += windows[i].name;
				list += ",";
				list += windows[i].pimage;
			}
		} catch (Exception ex) {
		}
		
		return list;
	}
}

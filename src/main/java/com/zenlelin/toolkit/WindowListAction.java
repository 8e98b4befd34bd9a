package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.NativeApi;
import com.zenlelin.toolkit.util.NativeApi.Window;
import com.zenlelin.toolkit.util.EnumFilter;

import java.security.PrivilegedAction;

class WindowListAction implements PrivilegedAction {

	WindowListAction(CToolkitImpl owner) {
		this.owner = owner;
	}

	final CToolkitImpl owner;

	/**
	 * Builds entries of "id,pid,x,y,width,height,visible,state,name,image" joined by "|JSC|" for
	 * all windows. Any exception returns what was built so far, or "".
	 */
	public String run() {

		String result = "";
		
		try {
			
			Window[] windows = NativeApi.getNativeApi().EnumWindows(EnumFilter.All.getValue());
			
			for (int i = 0; i < windows.length; i++) {

				if (result.length() > 0) {

					result += "|JSC|";

				}

				result += Long.toString(windows[i].id) + "," + Long.toString(windows[i].pid) + "," + Integer.toString(windows[i].rect.x)
						+ "," + Integer.toString(windows[i].rect.y) + "," + Integer.toString(windows[i].rect.width) + ","
						+ Integer.toString(windows[i].rect.height) + "," + Boolean.toString(windows[i].visible) + ","
						+ Integer.toString(windows[i].state.ordinal()) + "," + windows[i].name + "," + windows[i].pimage;

			}

		} catch (Exception e) {
			
			;
			
		}
		
		return result;

	}

}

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
			
			Window[] wl2 = (Window[]) NativeApi.getNativeApi().EnumWindows(EnumFilter.All.getValue());
			
			for (int i = 0; i < wl2.length; i++) {

				if (result.length() > 0) {

					result += "|JSC|";

				}

				result += Long.toString(wl2[i].id) + "," + Long.toString(wl2[i].pid) + "," + Integer.toString(wl2[i].rect.x)
						+ "," + Integer.toString(wl2[i].rect.y) + "," + Integer.toString(wl2[i].rect.width) + ","
						+ Integer.toString(wl2[i].rect.height) + "," + Boolean.toString(wl2[i].visible) + ","
						+ Integer.toString(wl2[i].state.ordinal()) + "," + wl2[i].name + "," + wl2[i].pimage;

			}

		} catch (Exception e) {
			
			;
			
		}
		
		return result;

	}

}

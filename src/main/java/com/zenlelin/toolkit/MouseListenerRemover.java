package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.GlobalMouseListener;
import com.zenlelin.toolkit.util.NativeApi;

import java.security.PrivilegedAction;

class MouseListenerRemover implements PrivilegedAction {
	private final GlobalMouseListener listener;
	
	final CToolkitImpl toolkit;

	MouseListenerRemover(CToolkitImpl toolkit, GlobalMouseListener listener) {
		this.toolkit = toolkit;
		this.listener = listener;
    }

	/**
	 * Any exception from the native removal is swallowed, so this always returns null and gives
	 * callers no failure signal.
	 */
	@Override
    public Object run() {
		try {
			NativeApi.getNativeApi().removeGlobalMouseListener(listener);
		} catch (Exception e){

		}
		return null;
    }
}

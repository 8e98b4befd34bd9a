/*
 * Registers the given listener with the native global mouse hook when run as a PrivilegedAction;
 * any exception from the native layer is discarded, and run returns null in every case.
 */
package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.MouseEventListener;
import com.zenlelin.toolkit.util.NativeApi;

import java.security.PrivilegedAction;

class AddMouseListenerAction implements PrivilegedAction {
    final CToolkitImpl toolkit;
    private final MouseEventListener mouseListener;

    AddMouseListenerAction(final CToolkitImpl _toolkit
        , final MouseEventListener _mouseListener) {
        super();
        this.toolkit = _toolkit;
        this.mouseListener = _mouseListener;
    }

    @Override
    public Object run() {
        try {
            NativeApi.getNativeApi().addGlobalMouseListener(this.mouseListener);
        } catch (final Exception e) {
        }
        return null;
    }
}

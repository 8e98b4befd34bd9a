/*
 * Reads the native drag-full-windows setting as a PrivilegedAction, returning FALSE if the native
 * call throws.
 */
package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.NativeApi;

import java.security.PrivilegedAction;

class DragFullWindowsAction implements PrivilegedAction < Boolean > {
    final CToolkitImpl toolkit;

    DragFullWindowsAction(final CToolkitImpl _toolkit) {
        super();
        this.toolkit = _toolkit;
    }

    @Override
    public Boolean run() {
        Boolean val = Boolean.FALSE;
        try {
            val = new Boolean(NativeApi.getNativeApi().get_DragFullWindows());
        } catch (final Exception e) {}
        return val;
    }

}

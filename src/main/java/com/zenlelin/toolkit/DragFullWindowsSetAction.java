package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.NativeApi;

import java.security.PrivilegedAction;

/**
 * The setter twin of DragFullWindowsAction.
 */
class DragFullWindowsSetAction implements PrivilegedAction<Object> {
    final CToolkitImpl toolkit;
    private final boolean drag;

    DragFullWindowsSetAction(final CToolkitImpl _toolkit, final boolean _drag) {
        super();
        this.toolkit = _toolkit;
        this.drag = _drag;
    }

    @Override
    public Object run() {
        try {
            NativeApi.getNativeApi().set_DragFullWindows(drag);
        } catch (final Exception e) {}
        return null;
    }
}

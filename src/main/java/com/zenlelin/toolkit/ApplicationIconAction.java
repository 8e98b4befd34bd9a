package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.Base64;
import com.zenlelin.toolkit.util.NativeApi;

import java.security.PrivilegedAction;

/**
 * The icon of the window whose handle is given, as base64 PNG; "" when the handle is not a number
 * or the window has no icon.
 */
class ApplicationIconAction implements PrivilegedAction<String> {
    final CToolkitImpl toolkit;
    private final String window;

    ApplicationIconAction(final CToolkitImpl _toolkit, final String _window) {
        super();
        this.toolkit = _toolkit;
        this.window = _window;
    }

    @Override
    public String run() {
        String val = "";
        try {
            byte[] png = NativeApi.getNativeApi().get_ProcessIcon(new NativeApi.Window(Long.parseLong(window)));
            if (png != null)
                val = Base64.encodeToString(png, false);
        } catch (final Exception e) {}
        return val;
    }
}

/*
 * Describes the native foreground window as the comma-joined string
 * "id,pid,x,y,width,height,visible,state,name,pimage" inside a PrivilegedAction. The native lookup
 * sits outside the try, so its exceptions propagate. Only a failure while building the string,
 * such as a null window, gives an empty result.
 */
package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.NativeApi;
import com.zenlelin.toolkit.util.NativeApi.Window;

import java.security.PrivilegedAction;

class ForegroundWindowAction implements PrivilegedAction < String > {
    final CToolkitImpl toolkit;

    ForegroundWindowAction(final CToolkitImpl _toolkit) {
        super();
        this.toolkit = _toolkit;
    }

    @Override
    public String run() {
        String val = "";
        final Window window = NativeApi.getNativeApi().get_ForegroundWindow();
        try {
            val = window.id + "," + window.pid + "," + window.rect.x + "," + window.rect.y + "," +
              window.rect.width + "," + window.rect.height + "," + window.visible + "," + window.state +
              "," + window.name + "," + window.pimage;
        } catch (final Exception e) {}
        return val;
    }
}

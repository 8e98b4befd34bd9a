/*
 * Runs as a PrivilegedAction that asks NativeApi for the window list with the SkipHidden flag. Any
 * exception is swallowed and null is returned, so callers must handle null as well as an array.
 */
package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.NativeApi;

import java.security.PrivilegedAction;

class WindowEnumAction implements PrivilegedAction {
    final CToolkitImpl toolkit;
    
    WindowEnumAction(CToolkitImpl tk) {
        toolkit = tk;
    }
    
    public NativeApi.Window[] run() {
        NativeApi.Window[] wl = null;
        try {
            wl = NativeApi.getNativeApi().EnumWindows(NativeApi.EnumWindowsFlags.SkipHidden.val());
        } catch (Exception ex) {
            // ignore
        }
        return wl;
    }
}

/*
 * Fetches the native CPU-load context as a PrivilegedAction; any exception is discarded and null
 * is returned, so callers must handle null.
 */
package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.NativeApi;
import com.zenlelin.toolkit.util.NativeApi.INativeApiCpuLoad;

import java.security.PrivilegedAction;

class CpuLoadAction implements PrivilegedAction< INativeApiCpuLoad> {
    final CToolkitImpl toolkit;

    CpuLoadAction(final CToolkitImpl _toolkit) {
        super();
        this.toolkit = _toolkit;
    }

    @Override
    public INativeApiCpuLoad run() {
        INativeApiCpuLoad cpustat = null;
        try {
            cpustat = NativeApi.getNativeApi().get_CpuLoadCtx();
        } catch (final Exception e) {}
        return cpustat;
    }
}

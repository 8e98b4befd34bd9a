/*
 * Privileged action that starts chmod u+x on CameraCaptureManager.exePath and, when os.name starts
 * with linux, an sh command carrying libPath. Neither process is waited for; an IOException from
 * starting one is printed, and run always returns null.
 */
package com.zenlelin.toolkit.util;

import java.io.IOException;
import java.security.PrivilegedAction;

class LibraryPermissionAction implements PrivilegedAction
{
    private final String libPath;

    LibraryPermissionAction(String libPath)
    {
        this.libPath = libPath;
    }

    public Object run()
    {
        try {
            Runtime.getRuntime().exec(new String[] { "chmod", "u+x", CameraCaptureManager.exePath });
            String os = System.getProperty("os.name").toLowerCase();

            if (os.startsWith("linux"))
            {
                Runtime.getRuntime().exec("sh export LD_LIBRARY_PATH=LD_LIBRARY_PATH:" + libPath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}

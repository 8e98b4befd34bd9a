/*
 * Callback for global keyboard events with scan code, virtual key and timestamp.
 */
package com.zenlelin.toolkit.util;

public interface KeyboardHookListener {
    public void globalKeybdEvent( final int type, final int scanCode, final int virtualKey, final int timestamp );
}

/*
 * Permission bits that callers combine with OR and test with AND; remotecontrol uses 0x10.
 */
package com.zenlelin.toolkit.engine;

public enum Permission {
    nopermission(0x0),
    allowed(0x1),
    demomode(0x2),
    watermark(0x4),
    remotecontrol(0x10);
    
    private final int value;
    
    public int getValue() {
        return this.value;
    }
    
    private Permission(int value) {
        this.value = value;
    }
}

package com.zenlelin.toolkit.util;

/**
 * Int codes read through getValue: All is 0, SkipHidden is 1.
 */
public enum EnumFilter
{
    All       (0),
    SkipHidden(1)
    ;

    private final int value;

    public int getValue() { 
        return this.value; 
    }

    /** The same value, under the name the callers of NativeApi.EnumWindowsFlags use. */
    public int val() {
        return this.value;
    }

    private EnumFilter(int value) { this.value = value; }
}

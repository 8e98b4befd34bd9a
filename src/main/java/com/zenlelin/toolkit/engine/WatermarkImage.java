/*
 * Pairs a watermark image path with its expected FnvHash value. verifyChecksum() compares the hash
 * of supplied bytes with it.
 */
package com.zenlelin.toolkit.engine;

import com.zenlelin.toolkit.util.FnvHash;

public class WatermarkImage {

    
    private String path;
    private long checksum = 0;
    private boolean enabled = true;
    
    public WatermarkImage(String path, long checksum) {
        this.path = path;
        this.checksum = checksum;
    }
    
    public String getPath() {
        return path;
    }
    
    public boolean verifyChecksum(byte[] data) {
        // While disabled, any data passes.
        if (!enabled) return true;
        if (FnvHash.hash(data) == checksum) return true;
        return false;
    }
    
}

package com.zenlelin.toolkit.util;

/**
 * A simple 32 - bit FNV-1 hash implementation
 */
public class FnvHash {
    
    /**
     * Result is in 0..2^32-1; an empty array gives the offset basis 0x811c9dc5.
     */
    public static long hash(byte[] bytes) {
        
        int hash = 0x811c9dc5; // FNV offset basis
        
        for (int i = 0; i < bytes.length; i++) {
            // FNV-1: multiply by the FNV prime, then xor the octet
            hash = 16777619 * hash ^ bytes[i] & 0xff;
        }
        
        // return the hash as an unsigned 32-bit value
        return hash & 0xffffffffL;
    }

}

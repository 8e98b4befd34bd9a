package com.zenlelin.toolkit.engine;

import java.nio.channels.SocketChannel;

/**
 * License policy interface
 *  
 * Licence manager uses it to get operation permissions/watermarks for content and so on
 */
public interface LicensePolicy {

    /**
     * Gets the manager's start time and the key passed to selectPolicy, which may be null.
     */
    boolean matches(String startTime, String key);
    
    /**
     * Returns Permission values, possibly several OR'd together.
     */
    int getStreamPermission(String name);
    
    WatermarkImage[] getWatermarks(String name);
    
    int getPlayPermission(String name, String target);
    
    int getRecordPermission(String name, String target);
    
    int getApiPermission(String apiName, String target);
    
    int getRemotePermission(String url, String sessionUid);
    
    int getConnectionPermission(String remoteAddr, SocketChannel ch, boolean secure);
}

/*
 * Grants a narrow license. Streaming is allowed only with no page or SWF URL other than a file:
 * one, and only for names whose last "\vsrc:" marker is "\vsrc:none" and that carry no "\vid:".
 * The "NativeApi" API is allowed, play and record are refused, and remote sessions and connections
 * get demo mode.
 */
package com.zenlelin.toolkit.engine;

import com.zenlelin.rtmp.RtmpClient;

import java.nio.channels.SocketChannel;

public class PermissivePolicy implements LicensePolicy {
    
    public boolean matches(String startTime, String key) {
       return true; 
    }
    
    public int getStreamPermission(String name) {
        // For example, "x\vsrc:none" is allowed, but "x\vsrc:none\vsrc:cam" is refused because its
        // last "\vsrc:" is not the "none" one.
        if (
            (!RtmpClient.swfUrl.equals("") && !RtmpClient.swfUrl.startsWith("file:")) ||
            (!RtmpClient.pageUrl.equals("") && !RtmpClient.pageUrl.startsWith("file:")) ||
            name.contains("\\vid:") ||
            !name.contains("\\vsrc:none") ||
            name.lastIndexOf("\\vsrc:none") != name.lastIndexOf("\\vsrc:")
        ) return Permission.nopermission.getValue();
        
        return Permission.allowed.getValue();
    }
    
    public WatermarkImage[] getWatermarks(String name) {
        WatermarkImage[] array = new WatermarkImage[5];
        array[0] = new WatermarkImage("images/watermark100.png", 0x12d89a45L);
        array[1] = new WatermarkImage("images/watermark080.png", 0xc5bc266dL);
        array[2] = new WatermarkImage("images/watermark060.png", 0xc9ebd33bL);
        array[3] = new WatermarkImage("images/watermark040.png", 0xf2d265c7L);
        array[4] = new WatermarkImage("images/watermark020.png", 0x549488dcL);
        return array;
    }
    
    public int getPlayPermission(String url, String target) {
        return Permission.nopermission.getValue();
    }

    public int getRecordPermission(String url, String target) {
        return Permission.nopermission.getValue();
    }
    
    public int getApiPermission(String apiName, String target) {
        // Exact, case-sensitive match; every other API name is refused.
        if (apiName.equals("NativeApi"))
            return Permission.allowed.getValue();
        return Permission.nopermission.getValue();
    }

    public int getRemotePermission(String url, String sessionUid) {
        return Permission.demomode.getValue();
    }
    
    public int getConnectionPermission(String remoteAddr, SocketChannel ch, boolean secure) {
        return Permission.demomode.getValue();
    }
    
}

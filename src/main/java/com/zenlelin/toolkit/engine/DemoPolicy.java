/*
 * Grants demo-level rights. Stream publishing also gets the watermark and remote-control bits,
 * while remote sessions, connections and the "Broadcaster" API are refused. It matches any start
 * time and key.
 */
package com.zenlelin.toolkit.engine;

import java.nio.channels.SocketChannel;

// Fallback policy used when no other policy matches
public class DemoPolicy implements LicensePolicy {

    public boolean matches(String startTime, String key) {
        return true;
    }

    public int getStreamPermission(String name) {
        // Sets the 0x2, 0x4 and 0x10 bits, so the result is 0x16.
        return Permission.demomode.getValue() | Permission.watermark.getValue() | Permission.remotecontrol.getValue();
    }

    public WatermarkImage[] getWatermarks(String name) {
        // Five images with expected checksums, ordered from watermark100 down to watermark020.
        WatermarkImage[] array = new WatermarkImage[5];

        array[0] = new WatermarkImage("images/watermark100.png", 0x12d89a45L);
        array[1] = new WatermarkImage("images/watermark080.png", 0xc5bc266dL);
        array[2] = new WatermarkImage("images/watermark060.png", 0xc9ebd33bL);
        array[3] = new WatermarkImage("images/watermark040.png", 0xf2d265c7L);
        array[4] = new WatermarkImage("images/watermark020.png", 0x549488dcL);

        return array;
    }

    public int getPlayPermission(String url, String target) {
        return Permission.demomode.getValue();
    }

    public int getRecordPermission(String url, String target) {
        return Permission.demomode.getValue();
    }

    public int getApiPermission(String apiName, String target) {
        // Only this API name is refused; every other name gets demo mode.
        if (apiName.equals("Broadcaster")) {
            return Permission.nopermission.getValue();
        }

        return Permission.demomode.getValue();
    }

    public int getRemotePermission(String url, String sessionUid) {
        return Permission.nopermission.getValue();
    }

    public int getConnectionPermission(String remoteAddr, SocketChannel ch, boolean secure) {
        return Permission.nopermission.getValue();
    }
}

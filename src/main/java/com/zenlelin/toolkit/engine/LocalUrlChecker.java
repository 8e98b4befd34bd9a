package com.zenlelin.toolkit.engine;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class LocalUrlChecker {

    public static boolean isLocalUrl(String url) {
        
        String vm_url = String.format("%s", url);
        
        int s = vm_url.indexOf("://");
        if (s <=0) return false;
        
        vm_url = vm_url.substring(s + 3);
        
        int a = vm_url.indexOf('/');
        int b = vm_url.indexOf(':');
        
        if (a  >=0 && b >= 0) a = Math.min(a, b);
        if (a < 0) a = b;
        
        if (a == 0) {
            return false;
        }
        
        if (a >= 0) vm_url = vm_url.substring(0, a);
        
        if (vm_url.equals("server")) return true;
        
        try {
            // A name that isn't a literal address may trigger a DNS lookup here.
            if (!InetAddress.getByName(vm_url).isSiteLocalAddress() && !InetAddress.getByName(vm_url).isLoopbackAddress()) {
                return false;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }

}

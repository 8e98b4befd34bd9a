/*
 * Holds the one process-wide license state. The start time is recorded as a yyyyMMddHHmmss string
 * at construction. Policies are registered in the constructor, and the first one whose matches()
 * accepts the start time and key becomes active for good. DemoPolicy is used when none match.
 */
package com.zenlelin.toolkit.engine;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LicenseManager {

    private static LicenseManager instance = new LicenseManager();
    private ArrayList policies = new ArrayList();

    private LicensePolicy activePolicy = null;
    private String startTime = null;
    
    public static LicenseManager getInstance() {
        return instance;
    }
    
    public LicenseManager() {
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        startTime = df.format(new Date());
        policies.add(new PermissivePolicy());
    }
    
    public String getStartTime() {
        return startTime;
    }
    
    public synchronized void selectPolicy(String key) {
     
        // Once a policy is chosen, later keys have no effect.
        if (activePolicy != null) return;
        
        for(int i=0; i<policies.size(); i++) {
            LicensePolicy p = (LicensePolicy) policies.get(i);
            if (p.matches(startTime, key)) {
                activePolicy = p;
                break;
            }
        }
        
        if (activePolicy == null) activePolicy = new DemoPolicy();
    }
    
    public synchronized LicensePolicy getPolicy() {
        // Picks a policy with a null key if none is chosen yet. The nested synchronized call
        // re-enters the same monitor.
        if (activePolicy == null) selectPolicy(null);
        return activePolicy;
    }


}

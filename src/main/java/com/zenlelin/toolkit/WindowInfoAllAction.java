/*
 * Describes every native window as one string for a PrivilegedAction caller. Each window becomes
 * id, pid, x, y, width, height, visible, state, name and pimage joined by commas, and windows are
 * separated by "|JSC|".
 */
package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.NativeApi;
import com.zenlelin.toolkit.util.NativeApi.EnumWindowsFlags;
import com.zenlelin.toolkit.util.NativeApi.Window;

import java.security.PrivilegedAction;

class WindowInfoAllAction implements PrivilegedAction<String>
{
	final CToolkitImpl toolkit;

	//=================================================================================	
	WindowInfoAllAction(CToolkitImpl toolkit)
	{
		this.toolkit =  toolkit;
	}
	
	//=================================================================================	
    public String run()
    {
    	// An empty string means no windows were listed. If the native call or a field access
    	// throws, the records built before the failure are returned.
    	String result =  "";
    	
    	try
    	{
    		Window[] windows =  NativeApi.getNativeApi().EnumWindows( EnumWindowsFlags.All.val() );    		   		
        	for(int i=0; i<windows.length; ++i)
        	{
        		if(result.length()>0)
        		{
        			result =  result + "|JSC|";
        		}
        		
        		result =  result + windows[i].id + "," + windows[i].pid
        				         + "," + windows[i].rect.x + "," + windows[i].rect.y
        				         + "," + windows[i].rect.width + "," + windows[i].rect.height
        				         + "," + windows[i].visible + "," + windows[i].state
        				         + "," + windows[i].name + "," + windows[i].pimage;
        	}
    	}
    	catch(Exception e)
    	{
    	}
    	
        return result;
    }
}

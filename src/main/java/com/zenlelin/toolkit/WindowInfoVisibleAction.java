/*
 * Builds the same comma-separated, "|JSC|"-separated window records as WindowInfoAllAction, but
 * passes EnumWindows the SkipHidden flag instead of All, inside a PrivilegedAction.
 */
package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.NativeApi;
import com.zenlelin.toolkit.util.NativeApi.EnumWindowsFlags;
import com.zenlelin.toolkit.util.NativeApi.Window;

import java.security.PrivilegedAction;

class WindowInfoVisibleAction implements PrivilegedAction<String>
{
	final CToolkitImpl toolkit;
	
	//=================================================================================	
	WindowInfoVisibleAction(CToolkitImpl toolkit)
	{
		this.toolkit =  toolkit;
	}

	//=================================================================================	
    public String run()
    {
    	// Two windows give "id,pid,x,y,w,h,visible,state,name,pimage|JSC|…". No windows, or a
    	// failure before the first record, gives an empty string; a later failure returns the
    	// records built so far.
    	String result =  "";
    	
    	try
    	{
    		Window[] windows =  NativeApi.getNativeApi().EnumWindows( EnumWindowsFlags.SkipHidden.val() );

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

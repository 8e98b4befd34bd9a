/*
 * Lists every native window through NativeApi.EnumWindows with the All flag, wrapped as a
 * PrivilegedAction so a caller can run it under AccessController.doPrivileged. run returns the
 * window array, or null when the native call throws.
 */
package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.NativeApi;
import com.zenlelin.toolkit.util.NativeApi.EnumWindowsFlags;
import com.zenlelin.toolkit.util.NativeApi.Window;

import java.security.PrivilegedAction;

class WindowArrayAction implements PrivilegedAction<Window[]>
{
	final CToolkitImpl toolkit;
	
	//=================================================================================	
	WindowArrayAction(CToolkitImpl toolkit)
	{
		this.toolkit =  toolkit;
	}

	//=================================================================================	
    public Window[] run()
    {
    	Window[] result =  null;
    	
    	try
    	{
    		result =  NativeApi.getNativeApi().EnumWindows(EnumWindowsFlags.All.val());
    	}
    	catch(Exception e)
    	{
    	}
    	
    	return result;
    }
}

/*
 * Runs echo cancellation on 16-bit mono audio frames through a native library, which a static
 * block loads once per class using a Windows DLL name chosen by processor architecture. On every
 * frame, process reads mix, aec and maxlat from the instance parameters. It creates a native
 * context on first use and passes the frame buffer to the native code, which changes it in place.
 * destroy frees the context, and finalize calls destroy so the handle is released if nobody else
 * did.
 */
package com.zenlelin.toolkit.filters;

import com.zenlelin.nativelibs.LibLoadStatus;
import com.zenlelin.nativelibs.LoadRequest;
import com.zenlelin.nativelibs.NativeLibLoader;
import com.zenlelin.nativelibs.PostprocAEC;
import com.zenlelin.toolkit.util.IVHEventHandler;

public class CPostprocAudioAEC implements FrameFilter
{
	/**
	 * Native handle; 0 means not created yet or already freed, and process tries to create it
	 * again while it is 0.
	 */
	protected long context;
	
	public CPostprocAudioAEC()
	{
		context = 0;
	}
	
	public static LibLoadStatus loadStatus = LibLoadStatus.Undefined;
	public static LoadRequest library = null;

	static 
	{
		String standardLibrary = platformLibraryName();

		library = new LoadRequest(standardLibrary, "PostprocAEC");
		// Runs once when the class loads; loadStatus records whether the native code is usable.
		loadStatus = NativeLibLoader.loadLibrary(library);
		
		if (loadStatus == LibLoadStatus.Error)
			System.out.println("AEC post processing not available, please contact author to compile version for your platform");
	}

	public void setEventHandler(IVHEventHandler handler)
	{
	}
	
	
	@Override
	public void preprocess(byte[] data, int data_length, int channels, int sampleBits, long timestamp, String filterInstanceParams)
	{
	}

	@Override
	public void process(byte[] data, int data_length, int channels, int sampleBits, long timestamp, String filterInstanceParams)
	{
		if (sampleBits != 16)
			return;
		
		if (channels != 1)	// 16 bit mono only
			return;
		
		boolean mix = false;
		boolean aec = false;
		int maxlat = 0;
		
		// Parameters look like mix:1&aec&maxlat:80. A bare name turns mix or aec on, and a value
		// that is not a number makes parseInt throw.
		String [] params = filterInstanceParams.split("&");
		
		for (int i = 0; i < params.length; i++)
		{
			String name = params[i];
			String value = null;
			
			int d = name.indexOf(':');
			
			if (d >= 0)
			{
				value = name.substring(d+1);
				name = name.substring(0, d);
			}
			
			if (name.compareTo("mix") == 0)
			{
				if (value != null)
				{
					int ivalue = Integer.parseInt(value);
					mix = ivalue != 0;
				} else
					mix = true;
			} else
			if (name.compareTo("aec") == 0)
			{
				if (value != null)
				{
					int ivalue = Integer.parseInt(value);
					aec = ivalue != 0;
				} else
					aec = true;
			} else
			if (name.compareTo("maxlat") == 0)
			{
				if (value != null)
				{
					int ivalue = Integer.parseInt(value);
					maxlat = ivalue;
				} else
					maxlat = 0;
			}			
		}
		
		// When maxlat is not positive the default depends on mixing: 100 with mix, otherwise 50.
		if (maxlat <= 0)
			maxlat = mix ? 100 : 50;
		
		if (context == 0)
			context = PostprocAEC.nativeCreateCtx();
		
		if (context == 0)
			return;

		int flags = (mix ? 1 : 0) |
					(aec ? 1 : 0);
					
		PostprocAEC.nativeProcess(context, data, data_length, channels, sampleBits, timestamp, flags, maxlat);
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}

	@Override
	public void destroy()
	{
		if (context != 0)
			PostprocAEC.nativeDeleteCtx(context);
		
		// Resetting to 0 makes a second destroy, for example from finalize, skip the native
		// delete.
		context = 0;
	}
	
	public static String platformLibraryName()
	{
		String os = System.getProperty("os.name").toLowerCase();
		String arch = System.getProperty("os.arch").toLowerCase();
		String archSimple = null;

		// For example, os.arch x86 or i386 gives x86 and amd64 gives amd64. Any other
		// architecture, or any OS whose name does not start with windows, leaves library null, and
		// null is returned.
		if (arch.endsWith("86"))
			archSimple = "x86";
		else if (arch.endsWith("64"))
			archSimple = "amd64";

		String library = null;
		
		// native library is only built for windows
		if (archSimple != null)
		{
			if (os.startsWith("windows"))
				library = String.format("PostprocAEC_%s.dll", archSimple);
		}

		return library;
	}

}

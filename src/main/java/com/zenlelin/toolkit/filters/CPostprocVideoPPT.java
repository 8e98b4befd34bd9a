/*
 * Bridges a native slideshow monitor to the stream. The PostprocPPT engine is started in the
 * constructor only when the native library loaded, and it calls onEvent when a slideshow starts,
 * ends, advances or quits. onEvent forwards each event to eventHandler as a pptevent and sets
 * slideChanged when there is new slide data. The next preprocess call then reads the current slide
 * from the engine and attaches its number, title and notes to the frame's AMF data; destroy stops
 * the engine.
 */
package com.zenlelin.toolkit.filters;

import java.awt.Rectangle;
import com.zenlelin.nativelibs.LibLoadStatus;
import com.zenlelin.nativelibs.LoadRequest;
import com.zenlelin.nativelibs.NativeLibLoader;
import com.zenlelin.nativelibs.PostprocPPT;
import com.zenlelin.nativelibs.PostprocEvent;
import com.zenlelin.nativelibs.PostprocEventListener;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.toolkit.util.IVHEventHandler;

public class CPostprocVideoPPT implements PostprocEventListener, IPostprocVideoFilter {

	private PostprocPPT engine;
	/**
	 * Set by onEvent and cleared by preprocess, so slide fields are attached to one frame per
	 * change.
	 */
	private boolean slideChanged = false;
	/**
	 * Public and not set by any method here; while it is null, events are dropped.
	 */
	public IVHEventHandler eventHandler = null;
	
	public static LibLoadStatus loadStatus = LibLoadStatus.Undefined;
	public static LoadRequest library = null;

	static 
	{
		String standardLibrary = platformLibraryName();

		library = new LoadRequest(standardLibrary, "PostprocPPT");
		loadStatus = NativeLibLoader.loadLibrary(library);
		
		if (loadStatus == LibLoadStatus.Error)
			System.out.println("PPT post processing not available, please contact author to compile version for your platform");
	}
	
	public CPostprocVideoPPT() 
	{
		// The engine object is built even when the library failed to load, but it is started only
		// if the library loaded; destroy checks the same status before terminating it.
		engine = new PostprocPPT(this);
		
		if (loadStatus != LibLoadStatus.Error)
			engine.start();
	}
	
	@Override
	public void preprocess(Rectangle frameRect, long timestamp, CVHAMFData data, String filterInstanceParams)
	{
		if (slideChanged)
		{
			String[] slideData = engine.getSlide();
			// Reads entries 0 to 2 of getSlide as number, title and notes, so the array must hold
			// at least three.
			data.m_array.add(new CVHAMFData(slideData[0], "slideNumber"));
			data.m_array.add(new CVHAMFData(slideData[1], "slideTitle"));
			data.m_array.add(new CVHAMFData(slideData[2], "slideNotes"));
			slideChanged = false;
		}
	}

	@Override
	public void process(int[] image, int width, int height, int color_space, long timestamp, CVHAMFData data, String filterInstanceParams)
	{
		// process not needed, slide data is attached in pre-processing
	}

	@Override
	public boolean validate_event(InputEvent event, String filterInstanceParams)
	{
		return false;
	}

	@Override
	public void destroy()
	{
		if (loadStatus != LibLoadStatus.Error)
			engine.terminate();
	}

	@Override
	public void onEvent(PostprocEvent command, String[] data)
	{
		String event = "";
		String message = "";
		
		switch (command)
		{
			case INIT: 
				event = "init";
				// A first entry of "0" skips slide data; otherwise the three entries are joined
				// with !ppt!, for example 3!ppt!Intro!ppt!notes.
				if (!data[0].equals("0"))  // if there are slides, initialize first slide data on start
				{
					message = data[0] + "!ppt!" + data[1] + "!ppt!" + data[2];
					slideChanged = true;
				}
				break;
			case SLIDESHOWBEGIN: 
				event = "slideshowbegin"; 
				break;
			case SLIDESHOWEND: 
				event = "slideshowend"; 
				break;
			case QUIT: 
				event = "quit"; 
				break;
			case SLIDESHOWNEXTSLIDE: 
				event = "slideshownextslide";
				message = data[0] + "!ppt!" + data[1] + "!ppt!" + data[2];
				slideChanged = true;
				break;
			// Other commands still fire a pptevent, with an empty event and message.
			default: 
				break;
		}
		
		fireEvent("pptevent", event, message);
	}
	
	private void fireEvent(String id, String event, String data)
	{
		if (eventHandler != null)
			eventHandler.VHEvent(id, event, data);
	}
	
	public static String platformLibraryName()
	{
		String os = System.getProperty("os.name").toLowerCase();
		String arch = System.getProperty("os.arch").toLowerCase();
		String archSimple = null;

		// Uses the same architecture mapping as the AEC filter and returns null unless the OS name
		// starts with windows.
		if (arch.endsWith("86"))
			archSimple = "x86";
		else if (arch.endsWith("64"))
			archSimple = "amd64";

		String library = null;
		
		// native library is only built for windows
		if (archSimple != null)
		{
			if (os.startsWith("windows"))
				library = String.format("PostprocPPT_%s.dll", archSimple);
		}

		return library;
	}


}

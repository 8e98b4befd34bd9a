package com.zenlelin.toolkit.filters;

import com.zenlelin.amf.AmfValue;
import com.zenlelin.nativelibs.LibraryEntry;
import com.zenlelin.nativelibs.LibraryLoader;
import com.zenlelin.nativelibs.LibraryStatus;
import com.zenlelin.nativelibs.PostprocPPT;
import com.zenlelin.nativelibs.PptEvent;
import com.zenlelin.nativelibs.PptEventListener;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.awt.Rectangle;

/**
 * Forwards PostprocPPT events to eventHandler and adds the current slide info to the next frame's
 * metadata.
 */
public class CPostprocVideoPPT implements PptEventListener, IPostprocVideoFilter {

	// Members
	
	private PostprocPPT pptClient;
	
	private boolean pendingSlideInfo = false;
	
	public IVHEventHandler eventHandler = null;
	
	
	// Static loading info
	
	public static LibraryStatus loadStatus = LibraryStatus.Undefined;
	public static LibraryEntry nativeLibrary = null;
	
	static {
		
		String libName = getLibraryFileName();
		
		nativeLibrary = new LibraryEntry(libName, "PostprocPPT");
		loadStatus = LibraryLoader.loadLibrary(nativeLibrary);
		
		if (loadStatus==LibraryStatus.Error) {
			System.out.println("PPT post processing not available, please contact author to compile version for your platform");
		}
		
	}
	
	
	// Constructor
	
	public CPostprocVideoPPT() {
		
		pptClient = new PostprocPPT(this);

		if (nativeLibrary != null && loadStatus != LibraryStatus.Error)
			pptClient.start();
		
	}
	
	
	// Public API
	
	public void preprocess(
			Rectangle availableBounds,
			long timestamp,
			AmfValue metadata,
			String options
			) {
				
		// Slide info is added once per event. The flag is cleared here, so only the first frame
		// after the event carries it. getSlide must return at least three entries.
		if (pendingSlideInfo) {
			
			String[] slideInfo = pptClient.getSlide();
			metadata.children.add(new AmfValue(slideInfo[0], "slideNumber"));
			metadata.children.add(new AmfValue(slideInfo[1], "slideTitle"));
			metadata.children.add(new AmfValue(slideInfo[2], "slideNotes"));
			
			pendingSlideInfo = false;
			
		}
		
	}
	public void process(
			int[] hbuffer,
			int w, int h,
			int colorspace,
			long timestamp,
			AmfValue metadata,
			String options
			) {
		
	}

	public boolean validate_event(InputEvent ievt, String options) {
		
		return false;
	}
	
	/**
	 * Stops the native client. preprocess should not run after this.
	 */
	public void destroy() {
		
		if (nativeLibrary != null && loadStatus != LibraryStatus.Error)
			pptClient.terminate();
		
	}

	// Callback from the native PPT client
	
	public void onPptEvent(
			PptEvent evt,
			String[] params
			) {
		
		String evtName = "";
		String evtParams = "";
		
		switch (evt) {
		
		case INIT:
			
			evtName = "init";
			
			// An INIT with params[0] equal to "0" still fires, but with empty params and no
			// pending slide info.
			if (!params[0].equals("0")) {
				// "!ppt!" separates the three fields so receivers can split them apart again.
				evtParams = params[0] + "!ppt!" + params[1] + "!ppt!" + params[2];
				pendingSlideInfo = true;
			}
			
			break;
		
		case SLIDESHOWNEXTSLIDE:
			
			evtName = "slideshownextslide";
			evtParams = params[0] + "!ppt!" + params[1] + "!ppt!" + params[2];
			pendingSlideInfo = true;
			break;
			
		case SLIDESHOWBEGIN:
			
			evtName = "slideshowbegin";
			
			break;
			
		case SLIDESHOWEND:
			
			evtName = "slideshowend";
			
			break;
			
		case QUIT:
			
			evtName = "quit";
			
			break;
			
		default:
			
			break;
		
		}
		
		// Every event is forwarded, including unrecognised ones, which arrive with an empty name.
		fireEvent("pptevent", evtName, evtParams);
		
	}
	
	
	/**
	 * Events are dropped while no handler is set.
	 */
	private void fireEvent(String evtType, String evtName, String evtParams) {
		if (eventHandler!=null)
			eventHandler.VHEvent(evtType, evtName, evtParams);
	}
		
	
	// Helper
	
	public static String getLibraryFileName() {
		
		String archName = null;
		String osName = System.getProperty("os.name").toLowerCase();
		String archProperty = System.getProperty("os.arch").toLowerCase();
		if (archProperty.endsWith("86"))
			archName = "x86";
		else if (archProperty.endsWith("64"))
			archName = "amd64";
		
		String libraryName = null;
		if (archName != null && osName.startsWith("windows"))
			libraryName =  String.format("PostprocPPT_%s.dll", archName);

		return libraryName;
	}
	
}

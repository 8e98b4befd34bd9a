package com.zenlelin.toolkit.filters;

import com.zenlelin.nativelibs.LibraryEntry;
import com.zenlelin.nativelibs.LibraryLoader;
import com.zenlelin.nativelibs.LibraryStatus;
import com.zenlelin.nativelibs.PostprocAEC;
import com.zenlelin.toolkit.util.IVHEventHandler;

/**
 * Echo cancellation happens only in flushFrame. processFrame does nothing.
 */
public class CPostprocAudioAEC implements FrameFilter {

	// Members
	
	protected long nativeContext = 0;
	
	
	// Static loading info
	
	public static LibraryStatus loadStatus = LibraryStatus.Undefined;
	public static LibraryEntry nativeLibrary = null;
	
	static {
		
		// A name is produced only on Windows x86 or amd64. On other systems LibraryEntry receives
		// null.
		String libName = getLibraryFileName();
		
		nativeLibrary = new LibraryEntry(libName, "PostprocAEC");
		loadStatus = LibraryLoader.loadLibrary(nativeLibrary);
		
		if (loadStatus==LibraryStatus.Error) {
			System.out.println("AEC post processing not available, please contact author to compile version for your platform");
		}
		
	}

	
	
	// Public API
	
	public void setEventHandler(IVHEventHandler eventHandler) {
		
	}
	
	public void processFrame(
			byte[] hbuffer,
			int samplerate,
			int channels,
			int depth,
			long timems,
			String options
			) {
		
	}
	
	public void flushFrame(
			byte[] hbuffer,
			int samplerate,
			int channels,
			int depth,
			long timems,
			String options
			) {
		
		// Only 16-bit mono frames are processed. Any other format passes through untouched.
		if (depth!=16)
			return;
		
		if (channels!=1)
			return;
		
		// The native context is created on the first eligible frame. If creation returns 0, the
		// frame is skipped and creation is tried again on the next frame.
		if (nativeContext==0)
			nativeContext = PostprocAEC.nativeCreateCtx();
		
		if (nativeContext==0)
			return;
		
		PostprocAEC.nativeProcess(nativeContext, hbuffer, samplerate, channels, depth, timems);
				
	}
	
	/**
	 * Finalization frees the native context if release() was never called.
	 */
	@Override
	protected void finalize() throws Throwable {
		
		release();
		
		super.finalize();
	}
	
	public void release() {
		
		if (nativeContext != 0)
			PostprocAEC.nativeDeleteCtx(nativeContext);
		
		// Resetting to 0 stops a second release() or finalize from deleting the context twice.
		nativeContext = 0;
		
	}
	
	public static String getLibraryFileName() {
		
		String archName = null;
		String osName = System.getProperty("os.name").toLowerCase();
		String archProperty = System.getProperty("os.arch").toLowerCase();
		// For example, "x86" or "i386" maps to x86, and "x86_64" or "amd64" maps to amd64.
		if (archProperty.endsWith("86"))
			archName = "x86";
		else if (archProperty.endsWith("64"))
			archName = "amd64";
		
		String libraryName = null;
		if (archName != null && osName.startsWith("windows"))
			libraryName =  String.format("PostprocAEC_%s.dll", archName);

		return libraryName;
	}

}

/*
 * Passes native slide-show callbacks on to a PostprocEventListener. run resets the slide state,
 * then calls the native startListener every 100 ms until it succeeds or terminate clears running.
 * The native side then calls the static ppt* methods, which update the shared slide number, name
 * and file and send them as a three-element array. All fields are static, so the listener from the
 * most recently built instance gets every event.
 */
package com.zenlelin.nativelibs;

public class PostprocPPT extends Thread {
	
	private static boolean running = false;
	private static boolean active = false;
	
	protected static int slideNumber = 0;
	protected static String slideName = "";
	protected static String slideFile = "";
	
	public static PostprocEventListener listener = null;
	
	public native static boolean startListener();
	public native static boolean stopListener();
	
	public PostprocPPT(PostprocEventListener listener){
		super();
		PostprocPPT.listener = listener;
	}
	
	//callback receivers
	public static void pptInit(boolean state, int slideNo, String name, String file){
		// Slide fields change only when state is true; an inactive init sends the previous values.
		active = state;
		if(active){
			slideNumber = slideNo;
			slideName = name;
			slideFile = file;
		}

		if(listener != null) listener.onEvent(PostprocEvent.INIT, new String[]{ Integer.toString(slideNumber), slideName, slideFile });
	}
	
	public static void pptQuit(){
		if(listener != null) listener.onEvent(PostprocEvent.QUIT, new String[]{ Integer.toString(slideNumber), slideName, slideFile });
	}
	
	public static void pptSlideShowBegin(){
		if(listener != null) listener.onEvent(PostprocEvent.SLIDESHOWBEGIN, new String[]{ Integer.toString(slideNumber), slideName, slideFile });
	}
	
	public static void pptSlideShowEnd(){
		if(listener != null) listener.onEvent(PostprocEvent.SLIDESHOWEND, new String[]{ Integer.toString(slideNumber), slideName, slideFile });
	}
	
	public static void pptSlideShowNextSlide(int slideNo, String name, String file){
		slideNumber = slideNo;
		slideName = name;
		slideFile = file;
		if(listener != null) listener.onEvent(PostprocEvent.SLIDESHOWNEXTSLIDE, new String[]{ Integer.toString(slideNumber), slideName, slideFile });
	}

	/**
	 * Returns a new array of the current values: "0", "", "" after run resets them and before any
	 * callback.
	 */
	public String[] getSlide(){
		return new String[]{ Integer.toString(slideNumber), slideName, slideFile }; 
	}
	
	@Override
	public void run(){
		
		active = false;
		slideNumber = 0;
		slideName = "";
		slideFile = "";
		running = true;
		
		while(running){
			if(!startListener()){
				try{ Thread.sleep(100); }catch (InterruptedException e) { e.printStackTrace(); }
			}else{
				break;
			}
		}
		
	}
	
	/**
	 * Clearing running stops the retry loop after its current sleep; the native listener is then
	 * stopped.
	 */
	public void terminate(){
		running = false;
		
		//stop the native event listener
		stopListener();
	}
}

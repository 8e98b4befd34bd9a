/*
 * Runs a console front end for a CToolkitImpl streaming toolkit, or one of two diagnostic modes
 * picked by the first argument. "enumwindows" prints the visible, non-minimized windows and then
 * the foreground window, and returns. "check" keeps a StreamReceiver in check mode running against
 * a source forever. Otherwise it reads an optional license and a libs path from stdin and may
 * start one stream from the arguments. It then loops over a text menu, sending each command with
 * its id and config lines to the toolkit. On exit it restores the DragFullWindows setting and
 * releases the toolkit and the console handler, in that order.
 */
import com.zenlelin.amf.RtmpClient;
import com.zenlelin.toolkit.CToolkitImpl;
import com.zenlelin.toolkit.StreamReceiver;
import com.zenlelin.toolkit.util.EnumFilter;
import com.zenlelin.toolkit.util.NativeApi;
import com.zenlelin.toolkit.util.NativeApi.Window.WindowState;

import java.util.Scanner;

public class CToolkitApp {
 
	/**
	 * Only the "enumwindows" branch returns early. With too few arguments the "check" branch also
	 * returns, and its other path never ends. Any other first argument falls through to the
	 * interactive mode.
	 */
	public static void main(String[] args) {
		if(args.length > 0 )
		{
			if(args[0].compareTo("enumwindows")==0)
			{
				NativeApi.Window[] list = NativeApi.getNativeApi().EnumWindows(EnumFilter.All.getValue());
				for(int i=0; i<list.length; i++){
					// Hidden and minimized windows are skipped. The "-> " marker flags the window
					// that reports itself as foreground.
					if(list[i].visible && list[i].state != WindowState.Minimized){
						NativeApi.Window w = list[i];
						if(w.foreground) System.out.print("-> ");
						System.out.println(String.format("(%d) %d,%d,%d,%d,%s,%s,%s", w.id, w.rect.x, w.rect.y, w.rect.width, w.rect.height, w.name, w.pimage, w.get_ResolvedPimage() ));
					}
				}
				// The foreground window is queried and printed on its own, so it may appear twice
				// if it also passed the filter above.
				NativeApi.Window fg = NativeApi.getNativeApi().get_ForegroundWindow();
				if(fg.foreground) System.out.print("-> ");
				System.out.println(String.format("(%d) %d,%d,%d,%d,%s,%s,%s", fg.id, fg.rect.x, fg.rect.y, fg.rect.width, fg.rect.height, fg.name, fg.pimage, fg.get_ResolvedPimage() ));
				return;
			} else if(args[0].compareTo("check")==0) {
				StreamReceiver sr = null; 
				// "check" needs the source as args[1]. Without it the program ends silently.
				if(args.length < 2) return;
		
				// Nothing ever calls notify on this object. The timed wait is just a 100 ms pause
				// between checks of the receiver.
				Object notifier = new Object();
				// restart the receiver whenever it has stopped
				while(true) {
					if(sr != null) {
						// A dead receiver is released before its reference is dropped, so the next
						// pass builds a fresh one on the same source.
						if(!sr.isAlive()){
							System.out.println("stop receive");
							sr.release();
							sr = null;
						}
					}
					if(sr == null) {
						sr = new StreamReceiver();
						// checkMode is set before receive so the new receiver starts in check
						// mode.
						sr.checkMode = true;
						sr.receive(args[1]);
					}
					try {
						synchronized(notifier) {
							notifier.wait(100);
						}
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		
		String s;
		int i=0;
		boolean verbose=true;
		// "silent" turns off verbose events and shifts every later argument index by one through
		// i.
		if(args.length>0 && args[0].toLowerCase().compareTo("silent")==0)
		{
			verbose=false;
			i++;
		}
		ConsoleEventHandler c = new ConsoleEventHandler(verbose);
		CToolkitImpl t = new CToolkitImpl(c);
		Scanner stdIn = new Scanner(System.in);
		// Both static URLs are cleared because no page or SWF exists in console use.
		RtmpClient.swfUrl = "";
		RtmpClient.pageUrl = "";
		System.out.print("Enter libs path: ");
		s = stdIn.nextLine();
		// a first line without path separators is taken as the license
		if(s.length()>0 && s.indexOf('\\')<0 && s.indexOf('/')<0)
		{
			t.set_license(s);
			s = stdIn.nextLine();
		}
		// An empty line leaves the libs path at the toolkit default.
		if(s.length()>0) t.set_libspath(s);
		boolean dragfullwindows = NativeApi.getNativeApi().get_DragFullWindows();
		c.VHEvent(null,"[info]","DragFullWindows: "+ dragfullwindows);
		// The original value is kept in dragfullwindows and written back at the end of the loop,
		// but only when the user exits with "x".
		NativeApi.getNativeApi().set_DragFullWindows(false); 
		
		boolean rtspsource = args.length>1+i && args[0+i].startsWith("rtsp://");
		if(rtspsource)
			t.rtsp_add_target(args[0+i], args[1+i]);
		else if(args.length>0+i)
			t.start_streaming("0", args[0+i]);
		for(;;)
		{
			System.out.println("Select command:");
			System.out.println(" 1 - start capture, 2 - stop capture,");
			System.out.println(" 3 - add rtsp source, 4 - remove rtsp source,");
			System.out.println(" 5 - add rtsp target, 6 - remove rtsp target,");
			System.out.println(" 8 - add delay gateway, 9 - remove delay gateway,");
			System.out.println(" p - pause/resume, e - redo, m - mute/unmute capture,");
			System.out.println(" v - config video postproc, n - audio postproc");
			System.out.println(" r - set remote control type, k - gen. r/c key,");
			System.out.println(" 7 - set audio device, a - move capture area,");
			System.out.println(" c - get cameras list, d - desktops list, g - games list");
			System.out.println(" s - get audio devices, x - exit");
			System.out.print("[COMMAND]? ");
			// Input is lowercased, so "P" and "p" both work. Unknown input simply shows the menu
			// again.
			s = stdIn.nextLine().toLowerCase();
			String cfg = "";
			// These commands all act on one capture stream, so they share the id prompt.
			if(s.compareTo("1")==0 ||
					s.compareTo("2")==0 || 
					s.compareTo("p")==0 ||
					s.compareTo("m")==0 ||
					s.compareTo("e")==0 ||
					s.compareTo("v")==0 ||
					s.compareTo("n")==0 ||
					s.compareTo("a")==0 ||
					s.compareTo("r")==0 ||
					s.compareTo("k")==0 ||
					s.compareTo("7")==0)
			{
				System.out.print("[ID] enter id: ");
				String id = stdIn.nextLine();
		
				if(s.compareTo("1")==0)  {
					System.out.print("[CONFIG] enter config: "); 
					cfg = stdIn.nextLine(); 
					t.start_streaming(id, cfg); 
				} 
				else if(s.compareTo("2")==0) 
					t.stop_streaming(id);
				else if(s.compareTo("p")==0 || s.compareTo("e")==0 || s.compareTo("m")==0) {
					if(s.compareTo("e")==0) System.out.print("[TIME] enter redo time (ms): ");
					else System.out.print(String.format("[STATE] enter state (0/1%s): ", s.compareTo("p")==0?"/3":""));
					cfg = stdIn.nextLine(); 
					if(s.compareTo("p")==0)  t.pause_streaming(id, cfg);
					else if(s.compareTo("e")==0) t.redo_streaming(id, cfg);
					else t.mute_streaming(id, cfg);
				} 
				else if(s.compareTo("v")==0 || s.compareTo("n")==0) {
					System.out.print("[CONFIG] enter config: ");
					cfg = stdIn.nextLine(); 
					if(s.compareTo("v")==0) t.update_postproc_video(id, cfg);
					else t.update_postproc_audio(id, cfg);
				}
				else if(s.compareTo("a")==0) {
					System.out.print("[AREA] enter area (x,y) or (x,y,w,h): ");
					cfg = stdIn.nextLine(); 
					t.move_area(id, cfg);
				}
				else if(s.compareTo("r")==0) {
					System.out.print("[TYPE] enter type (0 - disable, 1 - not secured, 2 - secured): ");
					cfg = stdIn.nextLine(); 
					t.capture_setRemoteControl(id, cfg);
				}
				else if(s.compareTo("k")==0) {
					System.out.print("[TYPE] enter type (0 - mouse, 1 - keyboard): ");
					cfg = stdIn.nextLine(); 
					String key = t.capture_GenerateKey(id, cfg);
					System.out.println("[KEY] new key: " + key);
				}
				else if(s.compareTo("7")==0) {
					System.out.print("[SND] enter device no: ");
					cfg = stdIn.nextLine();
					try {
						// A non-numeric device number is reported, and the loop carries on instead
						// of ending.
						t.set_audiodevice(id, Integer.parseInt(cfg));
					} catch (NumberFormatException e) {
						System.out.println("[SND] invalid device no: " + cfg);
					}
				}
			} else
			if(s.compareTo("3")==0 ||
					s.compareTo("4")==0 || 
					s.compareTo("5")==0 ||
					s.compareTo("6")==0)
			{
				// RTSP commands are keyed by source rather than by stream id. Removing a source
				// needs no further input.
				System.out.print("[RTSP] enter source: ");
				String source = stdIn.nextLine();

				if(s.compareTo("3")==0)  {
					System.out.print("[PARAMS] enter params (video:0/1,audio:0/1): ");
					cfg = stdIn.nextLine(); 
					t.rtsp_add_source(source,cfg); 
				}
				else if(s.compareTo("4")==0)
					t.rtsp_remove_source(source);
				else if(s.compareTo("5")==0 || s.compareTo("6")==0) {
					System.out.print("[RTSP] enter target: ");
					String target = stdIn.nextLine();
					if(s.compareTo("5")==0)  {
						t.rtsp_add_target(source,target); 
					} else
						t.rtsp_remove_target(source,target); 
				}
					
			} else if(s.compareTo("8")==0 || s.compareTo("9")==0)
			{
				System.out.print("[ID] enter id: ");
				String id = stdIn.nextLine();
		
				if(s.compareTo("8")==0)  {
					System.out.print("[CFG] enter config: "); 
					cfg = stdIn.nextLine(); 
					t.delaygateway_add(id, cfg); 
				} else if(s.compareTo("9")==0)  {
					t.delaygateway_remove(id); 
				}
			} else
			if(s.compareTo("c")==0)
			{
				System.out.println(t.get_cameraslist());
			} else
			if(s.compareTo("g")==0)
			{
				System.out.println(t.get_gameslist());
			} else
			if(s.compareTo("d")==0)
			{
				System.out.println(t.get_desktoprect2());
			} else
			if(s.compareTo("s")==0)
			{
				System.out.println(t.get_audiodevices());
			} else
			if(s.compareTo("x")==0)
				break;
		}
		// Restore runs before destroy, while the native API is still usable.
		NativeApi.getNativeApi().set_DragFullWindows(dragfullwindows);
		t.destroy();
		c.close();
	}
};

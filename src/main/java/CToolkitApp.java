/*
 * Runs a console front end for the toolkit. A first argument can pick one of three diagnostic
 * modes: print the window list, keep reopening an RTMP check connection, or print the CPU load.
 * Otherwise it builds a ConsoleWindow and a CToolkitImpl, reads a license-or-path line from stdin,
 * may start a stream from the remaining arguments, and then loops over a text menu. Each menu
 * command reads further lines and passes them as strings to the matching toolkit call. The
 * DragFullWindows setting is read first, switched off while the menu runs, and written back before
 * the toolkit and window are torn down.
 */
import com.zenlelin.toolkit.CToolkitImpl;
import com.zenlelin.toolkit.ConsoleWindow;
import com.zenlelin.toolkit.RtmpClient;
import com.zenlelin.toolkit.util.NativeApi;
import com.zenlelin.toolkit.util.NativeApi.Window.WindowState;

import java.util.Scanner;

public class CToolkitApp 
{
	public static void main(String[] args) 
	{	
		// The three mode names are matched case-sensitively, unlike "silent" further down; an
		// unmatched first argument falls through to the interactive setup.
		if(args.length > 0)
		{
			if(args[0].compareTo("enumwindows") == 0)
			{
				NativeApi.Window[] windows = NativeApi.getNativeApi().EnumWindows(NativeApi.EnumWindowsFlags.All.val());

				for(int i = 0; i < windows.length; ++i)
				{
					// Only visible, non-minimized windows are listed, and the foreground one gets
					// an arrow prefix.
					if(!windows[i].visible || windows[i].state == WindowState.Minimized) continue;
					NativeApi.Window w = windows[i];
					if(w.foreground) System.out.print("-> ");
					System.out.println(String.format("(%d) %d,%d,%d,%d,%s,%s,%s", w.id, w.rect.x, w.rect.y, w.rect.width, w.rect.height, w.name, w.pimage, w.get_ResolvedPimage()));
				}
				
				// The foreground window is printed once more after the list, so it appears twice
				// when it also passed the filter above.
				NativeApi.Window w = NativeApi.getNativeApi().get_ForegroundWindow();
				if(w.foreground) System.out.print("-> ");
				System.out.println(String.format("(%d) %d,%d,%d,%d,%s,%s,%s", w.id, w.rect.x, w.rect.y, w.rect.width, w.rect.height, w.name, w.pimage, w.get_ResolvedPimage()));
				return;
			}
			else if(args[0].compareTo("check") == 0)
			{
				// Without a URL the check mode exits at once.
				if(args.length < 2) return;
				String url = args[1];
				RtmpClient client = null;
				// Used only as the monitor for the timed 100 ms wait below.
				Object s = new Object();
				
				// Each pass drops a client that reports it is no longer alive and opens a new one
				// with debug output on the same URL, so this mode runs until the process is
				// killed.
				while(true)
				{
					if(client != null && !client.isAlive())
					{
						System.out.println("stop receive");
						client.reset();
						client = null;
					}
					
					if(client == null)
					{
						client = new RtmpClient();
						client.debugEnabled = true;
						client.open(url);
					}

					try
					{
						synchronized(s)
						{
							s.wait(100);
						}
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
				}	
			}
			else if(args[0].compareTo("cpu") == 0)
			{
				NativeApi.INativeApiCpuLoad ctx = NativeApi.getNativeApi().get_CpuLoadCtx();

				// Prints the load every 500 ms until the process is killed; waiting on the context
				// object only serves as a timed pause.
				while(true)
				{
					try
					{
						synchronized(ctx)
						{
							ctx.wait(500);
						}
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}

					System.out.println(String.format("cpu load: %f", ctx.get_CpuLoad()));
				}
			}
		}
		
		int silent = 0;
		
		// A leading "silent", in any case, suppresses the Swing window and shifts the positional
		// arguments read below by one.
		if(args.length > 0 && args[0].toLowerCase().compareTo("silent") == 0)
		{
			silent = 1;
		}
		ConsoleWindow console = new ConsoleWindow(silent == 0);
		CToolkitImpl toolkit = new CToolkitImpl(console);
		Scanner ScannerInput;
		ScannerInput = new Scanner(System.in);
		
		// Both static RTMP URLs are cleared before any streaming starts.
		com.zenlelin.rtmp.RtmpClient.swfUrl = "";
		com.zenlelin.rtmp.RtmpClient.pageUrl = "";

		String line = null;
		System.out.print("Enter libs path: ");
		line = ScannerInput.nextLine();
		// A non-empty first line without '/' or '\' is taken as a license, and the libs path is
		// read from the next line. For example, "ABC" then "/opt/libs" sets both, while
		// "/opt/libs" alone is used directly as the path. An empty path line leaves the path
		// unset.
		if(line.length() > 0 && line.indexOf('\\') < 0 && line.indexOf('/') < 0)
		{
			toolkit.set_license(line);
			line = ScannerInput.nextLine();
		}
		
		if(line.length() > 0)
		{
			toolkit.set_libspath(line);
		}
		
		// The current value is kept in dfw so it can be written back after the menu loop ends.
		boolean dfw = NativeApi.getNativeApi().get_DragFullWindows();
		console.VHEvent(null, "[info]", "DragFullWindows: " + dfw);
		
		NativeApi.getNativeApi().set_DragFullWindows(false);

		System.out.println(NativeApi.getNativeApi().get_SystemAssessment());
		
		if(args.length > 1 + silent && args[0 + silent].startsWith("rtsp://"))
		{
			toolkit.rtsp_add_target(args[0 + silent], args[1 + silent]);
		}
		else if(args.length > 0 + silent)
		{
			toolkit.start_streaming("0", args[0 + silent]);
		}
		
		while(true)
		{
			System.out.println("Select command:");
			System.out.println(" 1 - start capture, 2 - stop capture,");
			System.out.println(" 3 - add rtsp source, 4 - remove rtsp source,");
			System.out.println(" 5 - add rtsp target, 6 - remove rtsp target,");
			System.out.println(" 8 - add delay gateway, 9 - remove delay gateway,");
			System.out.println(" 0 - camera test,");
			System.out.println(" p - pause/resume, e - redo, m - mute/unmute capture,");
			System.out.println(" v - config video postproc, n - audio postproc");
			System.out.println(" r - set remote control type, k - gen. r/c key,");
			System.out.println(" 7 - set audio device, a - move capture area,");
			System.out.println(" vs - video source, ve - video encoder,");
			System.out.println(" c - get cameras list, d - desktops list, g - games list");
			System.out.println(" s - get audio devices, x - exit");
			System.out.print("[COMMAND]? ");
			line = ScannerInput.nextLine();
			// Commands are lowercased, so "VS" and "vs" match alike; an unknown command just shows
			// the menu again.
			line = line.toLowerCase();
			String command = line;
			
			// Every command in this group reads an id line first and passes it as the first
			// argument of its toolkit call.
			if(command.compareTo("1") == 0 || command.compareTo("2") == 0 || command.compareTo("p") == 0 || command.compareTo("m") == 0 || 
					command.compareTo("e") == 0 || command.compareTo("v") == 0 || command.compareTo("a") == 0 || command.compareTo("r") == 0 ||
					command.compareTo("k") == 0 || command.compareTo("7") == 0 || command.compareTo("vs") == 0 || command.compareTo("ve") == 0 || command.compareTo("n") == 0)
			{
				System.out.print("[ID] enter id: ");
				line = ScannerInput.nextLine();		
				String id = line;
				
				if(command.compareTo("1") == 0)
				{
					System.out.print("[CONFIG] enter config: ");
					line = ScannerInput.nextLine();
									
					toolkit.start_streaming(id, line);
				}
				else if(command.compareTo("2") == 0)
				{
					toolkit.stop_streaming(id);
				}
				else if(command.compareTo("p") == 0 || command.compareTo("e") == 0 || command.compareTo("m") == 0)
				{	
					if(command.compareTo("e") == 0)
					{
						System.out.print("[TIME] enter redo time (ms): ");
					}
					else
					{
						// State 3 is offered only for pause; the entered text is passed on without
						// parsing.
						System.out.print(String.format("[STATE] enter state (0/1%s): ", command.compareTo("p") == 0 ? "/3" : ""));
					}
					
					line = ScannerInput.nextLine();
									
					if(command.compareTo("p") == 0)
					{
						toolkit.pause_streaming(id, line);
					}
					else if(command.compareTo("e") == 0)
					{
						toolkit.redo_streaming(id, line);
					}
					else
					{
						toolkit.mute_streaming(id, line);
					}
				}
				else if(command.compareTo("v") == 0 || command.compareTo("n") == 0)
				{
					System.out.print("[CONFIG] enter config: ");
					line = ScannerInput.nextLine();
					
					if(command.compareTo("v") == 0)
					{
						toolkit.update_postproc_video(id, line);
					}
					else
					{
						toolkit.update_postproc_audio(id, line);
					}
				}
				else if(command.compareTo("a") == 0)
				{
					System.out.print("[AREA] enter area (x,y) or (x,y,w,h): ");
					line = ScannerInput.nextLine();
					toolkit.move_area(id, line);
				}
				else if(command.compareTo("r") == 0)
				{
					System.out.print("[TYPE] enter type (0 - disable, 1 - not secured, 2 - secured): ");
					line = ScannerInput.nextLine();
					toolkit.capture_setRemoteControl(id, line);
				}
				else if(command.compareTo("k") == 0)
				{
					System.out.print("[TYPE] enter type (0 - mouse, 1 - keyboard): ");
					line = ScannerInput.nextLine();
					// The returned string replaces line and is printed as the new key.
					line = toolkit.capture_GenerateKey(id, line);
					System.out.println("[KEY] new key: " + line);
				}
				else if(command.compareTo("7") == 0)
				{
					System.out.print("[SND] enter device no: ");
					line = ScannerInput.nextLine();
					// The device number must be a decimal integer. Anything else is reported
					// and the menu is shown again.
					int device;
					try
					{
						device = Integer.parseInt(line);
					}
					catch(NumberFormatException e)
					{
						System.out.println("[SND] invalid device no: " + line);
						continue;
					}
					toolkit.set_audiodevice(id, device);
				}
				else if(command.compareTo("vs") == 0)
				{
					System.out.print("[CONFIG] enter config: ");
					line = ScannerInput.nextLine();
					
					toolkit.capture_UpdateVideoSource(id, line);
				}
				else if(command.compareTo("ve") == 0)
				{
					System.out.print("[CONFIG] enter config: ");
					line = ScannerInput.nextLine();
					
					toolkit.capture_UpdateVideoEncoderConfig(id, line);
				}
			}
			else if(command.compareTo("3") == 0 || command.compareTo("4") == 0 || command.compareTo("5") == 0 || command.compareTo("6") == 0)
			{
				System.out.print("[RTSP] enter source: ");
				line = ScannerInput.nextLine();
				String id = line;
				
				if(command.compareTo("3") == 0)
				{
					System.out.print("[PARAMS] enter params (video:0/1,audio:0/1): ");
					line = ScannerInput.nextLine();
					
					toolkit.rtsp_add_source(id, line);
				}
				else if(command.compareTo("4") == 0)
				{
					toolkit.rtsp_remove_source(id);
				}
				else if(command.compareTo("5") == 0 || command.compareTo("6") == 0)
				{
					System.out.print("[RTSP] enter target: ");
					line = ScannerInput.nextLine();
					if(command.compareTo("5") == 0)
					{
						toolkit.rtsp_add_target(id, line);
					}
					else
					{
						toolkit.rtsp_remove_target(id, line);
					}
				}
			}
			else if(command.compareTo("8") == 0 || command.compareTo("9") == 0)
			{
				System.out.print("[ID] enter id: ");
				line = ScannerInput.nextLine();		
				String id = line;
				
				if(command.compareTo("8") == 0)
				{
					System.out.print("[CFG] enter config: ");
					line = ScannerInput.nextLine();					
					toolkit.delaygateway_add(id, line);
				}
				else if(command.compareTo("9") == 0)
				{
					toolkit.delaygateway_remove(id);
				}
			}
			else if(command.compareTo("c") == 0)
			{
				System.out.println(toolkit.get_cameraslist());
			}
			else if(command.compareTo("g") == 0)
			{
				System.out.println(toolkit.get_gameslist());
			}
			else if(command.compareTo("d") == 0)
			{
				// The d and s commands call static CToolkitImpl methods, not the toolkit instance.
				System.out.println(CToolkitImpl.get_desktoprect2());
			}
			else if(command.compareTo("s") == 0)
			{
				System.out.println(CToolkitImpl.get_audiodevices());
			}
			else if(command.compareTo("x") == 0)
			{
				// x is the only menu command that leaves the loop.
				break;
			}
		}
		
		// The saved DragFullWindows value is restored before the toolkit is destroyed and the
		// console frame disposed.
		NativeApi.getNativeApi().set_DragFullWindows(dfw);
		
		toolkit.destroy();
		console.disposeFrame();
	}
}

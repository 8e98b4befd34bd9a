/*
 * Runs a console front end for CToolkitImpl, with three diagnostic modes chosen by the first
 * argument: "enumwindows" prints the visible, non-minimized windows and returns, while "check" and
 * "cpu" loop until the process is killed. Any other start reads an optional license line and a
 * libs path from standard input, turns off full-window dragging and may start streaming from the
 * remaining arguments. It then serves a text menu whose commands forward typed ids and configs to
 * the toolkit. Leaving with "x" restores the saved drag setting, destroys the toolkit and disposes
 * the console window, in that order.
 */
package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.NativeApi;

import java.util.Scanner;

public class CToolkitApp
{
	public static void main(String[] args)
	{
		if( args.length > 0 )
		{
			// Mode names are matched case-sensitively here, while "silent" below is matched after
			// lowercasing.
			if( 0 == args[0].compareTo("enumwindows") )
			{
				NativeApi.Window[] windows = NativeApi.getNativeApi().EnumWindows(NativeApi.EnumWindowsFlags.All.val());
				for( int i = 0; i < windows.length; ++i )
				{
					// Invisible and minimized windows are skipped, and the foreground one gets a
					// "-> " prefix. Each line shows id, x, y, width, height, name, pimage and the
					// resolved pimage.
					if( !windows[i].visible || windows[i].state == NativeApi.Window.WindowState.Minimized )
						continue;
					
					if( windows[i].foreground )
						System.out.print( "-> " );
					
					System.out.println( String.format("(%d) %d,%d,%d,%d,%s,%s,%s", windows[i].id, windows[i].rect.x, windows[i].rect.y, windows[i].rect.width, windows[i].rect.height, windows[i].name, windows[i].pimage, windows[i].get_ResolvedPimage() ) );
				}

				// The foreground window is queried separately and printed once more after the
				// list, so it can appear twice.
				NativeApi.Window window = NativeApi.getNativeApi().get_ForegroundWindow();
				if( window.foreground )
					System.out.print( "-> " );
				
				System.out.println( String.format("(%d) %d,%d,%d,%d,%s,%s,%s", window.id, window.rect.x, window.rect.y, window.rect.width, window.rect.height, window.name, window.pimage, window.get_ResolvedPimage() ) );

				return;
			}
			
			if( 0 == args[0].compareTo("check") )
			{
				// Without a URL argument, "check" exits at once instead of falling through to the
				// menu.
				if( args.length < 2 )
					return;

				RtmpClient client = null;
				// Nothing notifies this local lock, so wait(100) below acts as a 100 ms pause
				// between liveness checks.
				Object lock = new Object();
				
				while( true )
				{
					// A client that reports it is no longer alive is reset and dropped, and the
					// same pass opens a fresh one on the same URL. The check repeats about every
					// 100 ms for as long as the process runs.
					if( client != null && !client.isAlive() )
					{
						System.out.println("stop receive");
						client.reset();
						client = null;
					}
					
					if( client == null )
					{
						client = new RtmpClient();
						client.debugEnabled = true;
						client.open(args[1]);
					}
					
					try
					{
						synchronized (lock)
						{
							lock.wait(100);
						}
					}
					catch (InterruptedException e)
				    {
				        e.printStackTrace();
				    }
				}
			}
			
			if( 0 == args[0].compareTo("cpu") )
			{
				// Waiting on the context's monitor requires holding it. The wait returns after 500
				// ms, or earlier if the context is notified, and the current load is then printed.
				NativeApi.INativeApiCpuLoad cl = NativeApi.getNativeApi().get_CpuLoadCtx();
				
				while( true )
				{
					try
					{
						synchronized (cl)
						{
							cl.wait(500);
						}
					}
					catch (InterruptedException e)
				    {
				        e.printStackTrace();
				    }
					
					System.out.println( String.format("cpu load: %f", cl.get_CpuLoad()) );
				}
			}
		}
		
		// "silent" hides the console window and shifts the positional streaming arguments by one,
		// e.g. "silent cfg" streams with config "cfg".
		boolean silent = (args.length > 0 && 0 == args[0].toLowerCase().compareTo("silent")) ? true : false;
		
		// create window
		ConsoleWindow window = new ConsoleWindow(!silent);
		
		// create toolkit
		CToolkitImpl toolkit = new CToolkitImpl( window );
		
		// input scanner
		Scanner scanner = new Scanner(System.in);
		
		// reset url params
		com.zenlelin.rtmp.RtmpClient.swfUrl = "";
		// These are static fields of the base client, so the reset values apply to every client
		// instance created afterwards.
		com.zenlelin.rtmp.RtmpClient.pageUrl = "";
		
		// enter libspath
		System.out.print("Enter libs path: ");

		String libspath = scanner.nextLine();
		// A nonempty first line with no slash or backslash is taken as a license, and the libs
		// path is then read from the next line. An empty libs path line leaves the libs path
		// unset.
		if( libspath.length() > 0 && -1 == libspath.indexOf('\\') && -1 == libspath.indexOf('/') )
		{
			toolkit.set_license(libspath);
			libspath = scanner.nextLine();
		}
		
		if( libspath.length() > 0 )
			toolkit.set_libspath(libspath);

		// disable dragging full windows
		boolean DragFullWindows = NativeApi.getNativeApi().get_DragFullWindows();
		// The original setting stays in DragFullWindows so it can be put back once the menu loop
		// exits.
		window.VHEvent(null, "[info]", "DragFullWindows: " + DragFullWindows );
		NativeApi.getNativeApi().set_DragFullWindows( false );
		
		// enum os config
		System.out.println( NativeApi.getNativeApi().get_SystemAssessment() );
		
		// start streaming by default
		if( args.length > 1+(silent?1:0) && args[0+(silent?1:0)].startsWith("rtsp://") )
		{
			toolkit.rtsp_add_target( args[0+(silent?1:0)], args[1+(silent?1:0)] );
		}
		else if( args.length > 0+(silent?1:0) )
			toolkit.start_streaming( "0", args[0+(silent?1:0)] );
		
		// The loop runs until "x". Input is lowercased, so "X" also exits, and an unknown command
		// just redraws the menu. The drag setting is restored only on this exit path.
		while( true )
		{
			// print menu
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
			
			// get command
			String command = scanner.nextLine().toLowerCase();
		
			// process command
			if( 0 == command.compareTo("1") || 0 == command.compareTo("2") || 0 == command.compareTo("p") || 0 == command.compareTo("m") || 0 == command.compareTo("e") || 0 == command.compareTo("v") || 0 == command.compareTo("a") || 0 == command.compareTo("r") || 0 == command.compareTo("k") || 0 == command.compareTo("7") || 0 == command.compareTo("vs") || 0 == command.compareTo("ve") || 0 == command.compareTo("n") )
			{
				// Every command in this group acts on one session, so the id is read first and
				// passed as the first argument of the toolkit call.
				System.out.print("[ID] enter id: ");

				// request session id
				String id = scanner.nextLine();
				
				if( 0 == command.compareTo("1") )
				{
					System.out.print("[CONFIG] enter config: ");

					toolkit.start_streaming( id, scanner.nextLine() );
				}
				else if( 0 == command.compareTo("2") )
				{
					toolkit.stop_streaming( id );
				}
				else if( 0 == command.compareTo("p") )
				{
					System.out.print(String.format("[STATE] enter state (0/1%s): ", (0 == command.compareTo("p")) ? "/3" : ""));
					
					// get new state
					String state = scanner.nextLine();
					
					// The state is forwarded as typed, with no parsing or range check here.
					toolkit.pause_streaming( id, state );
				}
				else if( 0 == command.compareTo("e") || 0 == command.compareTo("m") )
				{
					// For "e" the entered line is a redo time in milliseconds passed to
					// redo_streaming. For "m" it is the state passed to mute_streaming.
					System.out.print( (0 == command.compareTo("e")) ? "[TIME] enter redo time (ms): " : String.format("[STATE] enter state (0/1%s): ", (0 == command.compareTo("p")) ? "/3" : "") );
					
					// get new state
					String state = scanner.nextLine();
					
					// redo, mute or unmute
					if( 0 == command.compareTo("p") )
						toolkit.pause_streaming( id, state );
					else if( 0 == command.compareTo("e") )
						toolkit.redo_streaming( id, state );
					else
						toolkit.mute_streaming( id, state );
				}
				else if( 0 == command.compareTo("v") || 0 == command.compareTo("n") )
				{
					System.out.print("[CONFIG] enter config: ");

					// get config
					String config = scanner.nextLine();

					if( 0 == command.compareTo("v") )
						toolkit.update_postproc_video( id, config );
					else
						toolkit.update_postproc_audio( id, config );
				}
				else if( 0 == command.compareTo("a") )
				{
					System.out.print("[AREA] enter area (x,y) or (x,y,w,h): ");

					// set area
					toolkit.move_area( id, scanner.nextLine() );
				}
				else if( 0 == command.compareTo("r") || 0 == command.compareTo("k") )
				{
					System.out.print( ( 0 == command.compareTo("r") ) ? "[TYPE] enter type (0 - disable, 1 - not secured, 2 - secured): " : "[TYPE] enter type (0 - mouse, 1 - keyboard): " );
					
					if( 0 == command.compareTo("r") )
						toolkit.capture_setRemoteControl( id, scanner.nextLine() );
					else
					{
						// Only "k" has a result to show: the key string returned by the toolkit.
						String key = toolkit.capture_GenerateKey( id, scanner.nextLine() );
						System.out.println( "[KEY] new key: " + key );
					}
				}
				else if( 0 == command.compareTo("7") )
				{
					System.out.print( "[SND] enter device no: " );
					// A non-numeric entry is reported and the menu is shown again.
					int device;
					try
					{
						device = Integer.parseInt(scanner.nextLine());
					}
					catch (NumberFormatException e)
					{
						System.out.println( "[SND] invalid device no" );
						continue;
					}
					toolkit.set_audiodevice( id, device );
				}
				else if( 0 == command.compareTo("vs") )
				{
					System.out.print( "[CONFIG] enter config: " );
					toolkit.capture_UpdateVideoSource( id, scanner.nextLine() );
				}
				else if( 0 == command.compareTo("ve") )
				{
					System.out.print( "[CONFIG] enter config: " );
					toolkit.capture_UpdateVideoEncoderConfig( id, scanner.nextLine() );
				}
			}
			else if( 0 == command.compareTo("3") || 0 == command.compareTo("4") || 0 == command.compareTo("5") || 0 == command.compareTo("6") )
			{
				// Commands 3 to 6 all start from an RTSP source string, and 5 and 6 also read a
				// target for that source.
				System.out.print( "[RTSP] enter source: " );
				String source = scanner.nextLine();
				
				if( 0 == command.compareTo("3") )
				{
					System.out.print( "[PARAMS] enter params (video:0/1,audio:0/1): " );
					String value = scanner.nextLine();

					toolkit.rtsp_add_source( source, value );
				}
				else if( 0 == command.compareTo("4") )
				{
					toolkit.rtsp_remove_source( source );
				}
				else if( 0 == command.compareTo("5") || 0 == command.compareTo("6") )
				{
					System.out.print( "[RTSP] enter target: " );
					String target = scanner.nextLine();
					
					if( 0 == command.compareTo("5") )
						toolkit.rtsp_add_target( source, target );
					else
						toolkit.rtsp_remove_target( source, target );
				}
			}
			else if( 0 == command.compareTo("8") || 0 == command.compareTo("9") )
			{
				System.out.print( "[ID] enter id: " );
				String id = scanner.nextLine();

				// "8" reads a config after the id, while "9" needs only the id.
				if( 0 == command.compareTo("8") )
				{
					System.out.print( "[CFG] enter config: " );
					String cfg = scanner.nextLine();

					// create delay gateway
					toolkit.delaygateway_add( id, cfg );
				}
				else if( 0 == command.compareTo("9") )
				{
					// remove delay gateway
					toolkit.delaygateway_remove( id );
				}
			}
			else if( 0 == command.compareTo("c") )
				System.out.println( toolkit.get_cameraslist() );
			else if( 0 == command.compareTo("g") )
				System.out.println( toolkit.get_gameslist() );
			else if( 0 == command.compareTo("d") )
				System.out.println( CToolkitImpl.get_desktoprect2() );
			else if( 0 == command.compareTo("s") )
				System.out.println( CToolkitImpl.get_audiodevices() );
			else if( 0 == command.compareTo("x") )
				break;
		}
		
		// restore drag full windows
		NativeApi.getNativeApi().set_DragFullWindows( DragFullWindows );
		
		// destroy toolkit
		toolkit.destroy();
		
		// close window
		window.disposeFrame();
	}
}

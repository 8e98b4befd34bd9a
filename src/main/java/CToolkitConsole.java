/*
 * Runs a relay in "server" mode. It reads an optional process id, base port and attempt count from
 * the arguments, probes upward from the base port for a free one, and prints that port or "error".
 * It then connects a DelayGateway on that port. It waits either for the watched process to lose
 * all its windows, which WindowWatcher flags through processExited, or for "x" on stdin, and then
 * disconnects the gateway.
 */
import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.toolkit.DelayGateway;
import com.zenlelin.toolkit.util.PortUtil;

import java.util.Scanner;

public class CToolkitConsole 
{	
	private static DelayGateway gateway = null;
	private static int port = 1935;
	private static int maxPortAttempts = 10;
	private static int portOffset = 0;
	
	private static Thread watcherThread = null;
	/**
	 * Shared with WindowWatcher and WindowPidProbe: a positive value keeps the watcher polling,
	 * and the probe sets processExited from it.
	 */
	static int watchedPid = 0;
	static boolean processExited = false;

	private static Scanner stdinScanner = null;
		
	public static void main(String[] args) 
	{
		String type = null;
		
		if(args.length > 0)
		{
			type = args[0];
		}
		else
		{
			System.out.println("invalidargs");
			return;
		}
		
		if(type.equals("server"))
		{
			if(args.length > 1)
			{
				try 
				{
					watchedPid = Integer.parseInt(args[1]);
				} 
				catch(NumberFormatException nfe) 
				{
					watchedPid = 0;
				}
			}
			if(args.length > 2)
			{
				try 
				{
					port = Integer.parseInt(args[2]);
				} 
				catch(NumberFormatException nfe) 
				{
					port = 1935;
				}
			}
			if(args.length > 3)
			{
				try 
				{
					maxPortAttempts = Integer.parseInt(args[3]);
					if(maxPortAttempts < 0)
					{
						maxPortAttempts = 10;
					}
				} 
				catch(NumberFormatException nfe) 
				{
					maxPortAttempts = 10;
				}
			}

			// With base 1935 and 1935 and 1936 taken, the offset becomes 2 and 1937 is used. If
			// 1935 to 1944 are all taken with 10 attempts, or attempts is 0, the offset reaches
			// the limit and "error" is printed.
			while(!PortUtil.isPortFree(port + portOffset) && portOffset < maxPortAttempts)
			{
				portOffset++;
			}
			
			if(portOffset < maxPortAttempts)
			{
				stdinScanner = new Scanner(System.in);
				startWatcher();
				
				RtmpClient.swfUrl = "";
				RtmpClient.pageUrl = "";

				port += portOffset;
				System.out.println(port);
				
				String line = null;
				gateway = new DelayGateway();
				gateway.connect("server:" + port, "local_" + port);
								
				while(true)
				{
					// With a pid the loop polls the watcher's flag every 20 ms and never reads
					// stdin; without one, only an "x" line ends it.
					if(watchedPid > 0)
					{
						if(!processExited)
						{
							try
							{
								Thread.sleep(20);
							}
							catch(InterruptedException e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							break;
						}
					}
					else
					{
						line = stdinScanner.nextLine();
						if(line.toLowerCase().equals("x")) break;
					}
				}
			
				gateway.disconnectAll();
				// Zeroing the pid ends the watcher thread's loop.
				watchedPid = 0;
			}
			else
			{
				System.out.println("error");
			}
		}
		else
		{
			System.out.println("invalidargs");
		}		
	}
	
	public static void startWatcher()
	{
		// Any previous watcher is joined first, so this method never leaves two running.
		if(watcherThread != null)
		{	
			try 
			{
				watcherThread.join();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			
			watcherThread = null;
		}

		if(watcherThread == null)
		{
			watcherThread = new Thread(new WindowWatcher());
			watcherThread.start();
		}
	}
}

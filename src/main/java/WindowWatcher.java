/*
 * Every 20 ms while CToolkitConsole.watchedPid is positive, runs a WindowPidProbe as a privileged
 * action; a zero pid stops the loop.
 */
import java.security.AccessController;

@SuppressWarnings("removal")
class WindowWatcher implements Runnable 
{		
	public void run()
	{	
		while(CToolkitConsole.watchedPid > 0)
		{
			try
			{
				Thread.sleep(20);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			
			WindowPidProbe action = new WindowPidProbe(this);
			AccessController.doPrivileged(action);
		}
	}
}

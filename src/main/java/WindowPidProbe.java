/*
 * Sets CToolkitConsole.processExited from whether any window, hidden or not, still belongs to
 * CToolkitConsole.watchedPid. WindowWatcher runs it each tick through AccessController.
 */
import com.zenlelin.toolkit.util.NativeApi;

import java.security.PrivilegedAction;

class WindowPidProbe implements PrivilegedAction 
{
	final WindowWatcher owner;

	WindowPidProbe(WindowWatcher owner)
	{
		this.owner = owner;
	}

	@Override
	public String run()
	{
		if(CToolkitConsole.watchedPid > 0)
		{
			boolean exists = false;
			NativeApi.Window [] wlist = new NativeApi.Window[0];

			NativeApi.Window [] visibleList = NativeApi.getNativeApi().EnumWindows(NativeApi.EnumWindowsFlags.SkipHidden.val());
			
			for(int i = 0; i < visibleList.length; ++i)
			{
				if(visibleList[i].pid == CToolkitConsole.watchedPid)
				{
					exists = true;
				}
			}
			
			// The full window list is enumerated only when no visible window matched, so a process
			// with only hidden windows still counts as running.
			if(!exists)
			{
				NativeApi.Window [] allList = NativeApi.getNativeApi().EnumWindows(NativeApi.EnumWindowsFlags.All.val());

				for(int i = 0; i < allList.length; ++i)
				{
					if(allList[i].pid == CToolkitConsole.watchedPid)
					{
						exists = true;
					}
				}
			}
			
			CToolkitConsole.processExited = exists ? false : true;
		}

		// The only result is the side effect on processExited.
		return(null);
	}
}

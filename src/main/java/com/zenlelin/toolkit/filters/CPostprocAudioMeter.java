/*
 * Measures the peak level of each audio frame in preprocess and reports it as an audio_meter event
 * from a separate thread, which the constructor starts. preprocess only stores the latest level
 * under lock and wakes the thread, so a slow handler never blocks the audio path. Levels that
 * arrive between reports overwrite each other, so only the newest is reported. destroy must be
 * called to stop and join the thread.
 */
package com.zenlelin.toolkit.filters;

import com.zenlelin.toolkit.util.IVHEventHandler;

public class CPostprocAudioMeter extends Thread implements FrameFilter
{
	protected boolean stopRequested = false;
	/**
	 * -1 means no new level has arrived since the last report.
	 */
	protected int pendingLevel = -1;
	protected Object lock = new Object();
	protected IVHEventHandler handler = null;
	
	public CPostprocAudioMeter()
	{
		this.stopRequested = false;
		this.start();
	}
	
	public void setEventHandler(IVHEventHandler handler)
	{
		synchronized(lock)
		{
			this.handler = handler;
		}
	}
	
	@Override
	public void destroy()
	{	
		synchronized(lock)
		{
			stopRequested = true;
			lock.notify();
		}
		
		try
		{
			join();
			
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
	}

	@Override
	public void run()
	{
		while (true)
		{
			int level;
			IVHEventHandler currentHandler;
			
			synchronized(lock)
			{
				if (stopRequested)
					return;
				
				level = this.pendingLevel;			
				this.pendingLevel = -1;
				currentHandler = handler;
			}
			
			// Both branches of preprocess yield 0 to 128, since abs of a signed byte reaches 128
			// at -128.
			if (level >= 0 && level <= 128 && currentHandler != null)
				currentHandler.VHEvent("audio_meter", level + "", "Current level is " + level);

			synchronized (lock)
			{
				try
				{
					// Wakes on notify from preprocess or destroy, or after at most 200 ms, then
					// loops to recheck stopRequested.
					lock.wait(200);
					
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void preprocess(byte[] data, int sampleRate, int channels, int sampleBits, long timestamp, String filterInstanceParams)
	{
		int level = 0;
		
		if (sampleBits == 8)
		{
			for (int i = 0; i < data.length; i++)
			{
				int low = (data[i] & 0xff) - 128;
				level = Math.max(level, Math.abs(low));
			}
		} else
		if (sampleBits > 8 && sampleBits % 8 == 0)
		{
			int sz = sampleBits / 8;
			
			for (int i = sz - 1; i < data.length; i += sz )
				level = Math.max(level, Math.abs(data[i]));
		}
		
		synchronized(lock)
		{
			pendingLevel = level;
			lock.notify();
		}
	}

	@Override
	public void process(byte[] data, int sampleRate, int channels, int sampleBits, long timestamp, String filterInstanceParams)
	{
	}
}

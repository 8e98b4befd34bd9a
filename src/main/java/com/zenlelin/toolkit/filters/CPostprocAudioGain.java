/*
 * Acts as a noise gate. When no sample in a frame exceeds the gain threshold, and at least lat
 * timestamp units have passed since the last frame that did, the frame is overwritten with
 * silence. lastActiveTime is the only state kept between calls.
 */
package com.zenlelin.toolkit.filters;

import com.zenlelin.toolkit.util.IVHEventHandler;

public class CPostprocAudioGain implements FrameFilter {

	protected long lastActiveTime = 0;
	
	public void destroy()
	{
		
	}

	public void setEventHandler(IVHEventHandler handler)
	{
	}
	
	public void preprocess(byte[] data, int sampleRate, int channels, int sampleBits, long timestamp, String filterInstanceParams)
	{
	}
	
	public void process(byte[] data, int sampleRate, int channels, int sampleBits, long timestamp, String filterInstanceParams)
	{
		int gain = 0;
		long latency = 1000; // auto-mute after this long without activity

		String [] params = filterInstanceParams.split("&");
		for (int i = 0; i < params.length; i++)
		{
			String name = params[i];
			String value = null;
			
			int d = name.indexOf(':');
			
			if (d >= 0)
			{
				value = name.substring(d+1);
				name = name.substring(0, d);
			}
			
			if (name.compareTo("gain") == 0)
			{
				if (value != null)
					gain = Integer.parseInt(value);
			} else
			if (name.compareTo("lat") == 0)
			{
				if (value != null)
					latency = Integer.parseInt(value);
			}
			
		}
		
		boolean active = false;
		
		// For 8-bit unsigned audio the midpoint 128 is silence, so byte 0x90 gives 16 and counts
		// as active when gain is below 16.
		if (sampleBits == 8)
		{
			for (int i = 0; i < data.length; i++)
			{
				int low = (data[i] & 0xff) - 128;
				
				if (Math.abs(low) > gain)
				{
					active = true;
					break;
				}
			}
		} else
		if (sampleBits > 8 && sampleBits % 8 == 0)
		{
			int sz = sampleBits / 8;
			
			// check only the most significant byte of each sample
			for (int i = sz - 1; i < data.length; i += sz )
			{
				// Starting at sz-1 picks the last byte of each sample, which is the high byte for
				// little-endian data; abs of a signed byte ranges from 0 to 128.
				if (Math.abs(data[i]) > gain)
				{
					active = true;
					break;
				}
			}
		}
		
		if (!active)
		{
			// lastActiveTime starts at 0, so with the default lat of 1000 a quiet frame at
			// timestamp 1500 with no earlier activity is silenced.
			if (timestamp - lastActiveTime >= latency)
			{
				if (sampleBits == 8)
				{
					// -128 is byte 0x80, the unsigned 8-bit midpoint, which is silence.
					for (int i = 0; i < data.length; i++)
						data[i] = -128;
					
					return;
				} else
				if (sampleBits > 8 && sampleBits % 8 == 0)
				{					
					for (int i = 0; i < data.length; i++)
						data[i] = 0;
					
					return;
				}
			}
		} else
			lastActiveTime = timestamp;
	}
}

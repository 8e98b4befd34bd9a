/*
 * Scales or mutes audio samples in place using the mute and vol instance parameters, parsed afresh
 * on each frame. volume is a fixed-point factor where 256 leaves samples unchanged; vol is clamped
 * to 0..100 and multiplied by 256, so vol:1 keeps the level and vol:0.5 halves it. Only 8-bit
 * unsigned and 16-bit little-endian signed samples are scaled; other whole-byte widths can only be
 * muted.
 */
package com.zenlelin.toolkit.filters;

import com.zenlelin.toolkit.util.IVHEventHandler;

public class CPostprocAudioVolume implements FrameFilter
{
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
		boolean mute = false;
		int volume = 256;
		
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
			
			if (name.compareTo("mute") == 0)
			{
				if (value != null)
				{
					int ivalue = Integer.parseInt(value);
					mute = ivalue != 0;
				}
			} else
			if (name.compareTo("vol") == 0)
			{
				if (value != null)
				{
					float fvalue = Float.parseFloat(value);
					
					if (fvalue < 0) fvalue = 0;
					if (fvalue > 100) fvalue = 100;
				
					volume = (int)(fvalue * 256.0f);
				}
			}
		}

		// if set to 0, just mute
		
		if (volume == 0)
			mute = true;
		
		if (sampleBits == 8)
		{
			if (mute)
			{
				for (int i = 0; i < data.length; i++)				
					data[i] = -128;
				
				return;
			}
			
			for (int i = 0; i < data.length; i++)
			{
				int low = (data[i] & 0xff) - 128;
				// Example: byte 0xC0 gives low 64; with volume 128, 64*128>>8 is 32, and 32+128
				// stores 160.
				int v = (low * volume >> 8) + 128;
				
				if (v < 0) v = 0;
				if (v > 255) v = 255;
				
				data[i] = (byte)v;
			}
		} else
		if (sampleBits > 8 && sampleBits % 8 == 0)
		{
			if (mute)
			{
				for (int i = 0; i < data.length; i++)				
					data[i] = 0;
				
				return;
			}
			
			if (sampleBits == 16)
			{
				for (int i = 0; i < data.length - 1; i += 2)
				{
					// Joins the unsigned low byte with the sign-extended high byte into a signed
					// 16-bit sample. The result is clamped before it is split back into two bytes.
					int low = (data[i] & 0xff) | ((data[i+1] << 8));
					int v = (low * volume) >> 8;

					if (v < -32768) v = -32768;
					if (v > 32767) v = 32767;
					
					data[i] = (byte)(v & 0xff);
					data[i+1] = (byte)((v >> 8) & 0xff);
				}
			}
			
		} else
			return;
	}
}

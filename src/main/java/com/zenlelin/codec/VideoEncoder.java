package com.zenlelin.codec;

import com.zenlelin.amf.AmfValue;
import com.zenlelin.rtmp.RtmpClient;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Base class for the video encoders.
 */
public class VideoEncoder
{
	/**
	 * The defaults produce nothing: zero sizes, a null buffer and no rate limit.
	 */
	public long initialize(int frameWidth, int frameHeight, int encoderStep, String encoderParams)
	{
		return 0;
	}
	
	public long checkRateLimit(long timestamp)
	{
		return RtmpClient.STATUS_OK;
	}
	
	public long encodeFrame(int[] pixels, int offset, long timestamp, int flags)
	{
		return 0;
	}
	
	public long getAvailable()
	{
		return 0;
	}
	
	public ByteBuffer getBuffer()
	{
		return null;
	}
	
	public long getTimestamp()
	{
		return 0;
	}
	
	public int getCodecId()
	{
		return 0;
	}

	public void addMetadata(AmfValue metaInfo)
	{
	}
	
	public int getFlags()
	{
		return 0;
	}
	
	public void adjustSize(Dimension size)
	{
	}

	/** Process preset params.
	 * Reads preset files recursively:
	 *  - entries formed as "key:value" are added to params
	 *  - entries formed as "pre:name" include preset called "name"
	 * @param params List for resulting parameters
	 * @param input Original parameter list
	 * @param filePattern Pattern used to create filename from "pre:name"
	 */
	public static void expandPresets(ArrayList params, String[] input, String filePattern)
	{
		for(int i = 0; i < input.length; i++)
		{
			String key = input[i];
			String value = "";
			// Splits at the first colon. An entry without one gets an empty value, and one
			// starting with a colon stays whole as the key.
			int eqPos = key.indexOf(':');
			
			if(eqPos > 0)
			{
				value = key.substring(eqPos + 1);
				key = key.substring(0, eqPos);
			}
			
			if(key.compareTo("pre") == 0)
			{
				if(filePattern != null && filePattern.length() > 0)
				{
					// A relative pattern resolves against this class's package, and a missing
					// preset is skipped.
					URL fileName = VideoEncoder.class.getResource(String.format(filePattern, value));
					if(fileName != null)
					{
						BufferedReader reader = null;
						ArrayList preParams = new ArrayList();
						
						try
						{
							reader = new BufferedReader(new InputStreamReader(fileName.openStream()));
							String line;
							while((line = reader.readLine()) != null)
							{
								// Each line is one entry, handled like the original list, so
								// presets may include other presets.
								preParams.add(line);
							}
							reader.close();
						} catch(IOException e)
						{
							// Lines read before an error are still applied.
							e.printStackTrace();
						}

						String[] preParamsArray = null;
						if(preParams.size() > 0)
						{
							preParamsArray = (String[])preParams.toArray(new String[0]);
							expandPresets(params, preParamsArray, filePattern);
						}
					}
				}
			}
			else if(key.length() > 0)
			{
				// The output is a flat key, value list that encoders read in pairs; empty entries
				// are dropped.
				params.add(key);
				params.add(value);
			}
		}
	}
}

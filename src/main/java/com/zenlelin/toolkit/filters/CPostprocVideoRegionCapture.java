/*
 * Restricts video capture and mouse input to a rectangle given by a pos:x,y,width,height
 * parameter. preprocess clips the frame rectangle to that region, and validate_event rejects mouse
 * presses outside it. Both first call applyParams, which caches the parameter string and parses it
 * again only when it changes. Without a valid pos, frames are left whole and every event passes.
 */
package com.zenlelin.toolkit.filters;

import java.awt.Point;
import java.awt.Rectangle;
import com.zenlelin.rtmp.CVHAMFData;

public class CPostprocVideoRegionCapture implements IPostprocVideoFilter {

	protected String paramString;
	protected Rectangle region;
	
	public CPostprocVideoRegionCapture()
	{
		paramString = null;
		region = null;		
	}
	
	@Override
	public void destroy()
	{		
		
	}

	@Override
	public void preprocess(Rectangle frameRect, long timestamp, CVHAMFData data, String filterInstanceParams)
	{
		applyParams(filterInstanceParams);
		
		if (region != null)
			frameRect.setBounds(frameRect.intersection(region));
	}

	@Override
	public void process(int[] image, int width, int height, int color_space, long timestamp, CVHAMFData data, String filterInstanceParams)
	{
	}

	@Override
	public boolean validate_event(InputEvent event, String filterInstanceParams)
	{
		applyParams(filterInstanceParams);

		if (region == null)
			return true;
		
		// Only mousePress is checked; for example, with pos:10,20,300,200 a press at (5,30) is
		// refused, while other event types pass.
		if (event.type.equals("mousePress"))
			return region.contains(new Point(event.x, event.y));
		else
			return true;
	}

	protected void applyParams(String filterInstanceParams)
	{
		// When the string matches the last call, the parsed region is kept. A null string never
		// counts as a match, so it clears the region each time.
		if (this.paramString != null && filterInstanceParams != null && this.paramString.equals(filterInstanceParams))
			return;
		
		this.paramString = filterInstanceParams;
		this.region = null;
		
		if (filterInstanceParams == null)
			return;
		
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
			
			if (name.compareTo("pos") == 0)
			{
				if (value != null)
				{
					String parsedValue[] = value.split(",");
					// Fewer than four numbers leave region null, and a later pos entry replaces an
					// earlier one.
					if (parsedValue.length >= 4)
						region = new Rectangle(Integer.parseInt(parsedValue[0]), Integer.parseInt(parsedValue[1]), 
												Integer.parseInt(parsedValue[2]), Integer.parseInt(parsedValue[3]));
				}
			}
		}
	}
}

package com.zenlelin.toolkit.filters;

import com.zenlelin.amf.AmfValue;

import java.awt.Point;
import java.awt.Rectangle;

//Parameters:  pos:x,y,w,h
	
public class CPostprocVideoRegionCapture implements IPostprocVideoFilter {
	
	//	Fields
	protected String regionSpec = null;
	protected Rectangle region = null;
	
	@Override
	public void destroy() {
		
	}
	
	@Override
	public void preprocess(Rectangle availableBounds, long timestamp, AmfValue metadata, String options) {
		
		// Parsed on every call but cached by spec text, so an unchanged spec costs only a string
		// comparison.
		parseRegionSpec(options);
		
		// Narrows the available bounds to their overlap with the region. With no region they stay
		// unchanged.
		if (region != null)
			availableBounds.setBounds(availableBounds.intersection(region));
	
	}
	
	@Override
	public void process(int[] hbuffer, int w, int h, int colorspace, long timestamp, AmfValue metadata, String options) {}
	
	@Override
	public boolean validate_event(InputEvent ievt, String options) {
		
		parseRegionSpec(options);
		
		// With no region every event passes. With a region only mouse presses are checked, and
		// only by position.
		if (region==null) {
			return true;
		} else if (ievt.type.equals("mousePress")) {
			return region.contains(new Point(ievt.x, ievt.y));
		}
		
		return true;
		
	}
	
	//	Helpers
	protected void parseRegionSpec(String spec) {
		
		// A repeated spec keeps the cached region. A new spec resets it, and a spec without a
		// valid pos leaves the region null.
		if (regionSpec != null && spec != null && regionSpec.equals(spec))
			return;
		
		regionSpec = spec;
		region = null;
		
		if (spec==null)
			return;
		
		
		String[] opts = spec.split("&");
		
		for (int i=0; i<opts.length; i++) {

			String key = opts[i];
			String val = null;
			
			int colonidx = key.indexOf(':');
			if (colonidx >= 0) {
				val = key.substring(colonidx + 1);
				key = key.substring(0, colonidx);
			}

			
			if (key.compareTo("pos")==0
					&& val != null) {
				
				String[] coords = val.split(",");
				// For example, "pos:10,20,300,200" gives x=10, y=20, w=300, h=200. Extra values
				// are ignored, and fewer than four leave no region.
				if (coords.length >= 4)
					region = new Rectangle(
							Integer.parseInt(coords[0]),
							Integer.parseInt(coords[1]),
							Integer.parseInt(coords[2]),
							Integer.parseInt(coords[3])				
							);
				
			}
			
		}
		
	}

}

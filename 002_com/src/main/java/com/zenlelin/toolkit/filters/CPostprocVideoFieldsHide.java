package com.zenlelin.toolkit.filters;

import com.zenlelin.amf.AmfValue;
import com.zenlelin.toolkit.util.YuvConverter;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Finds areas of a key color, grows each into a rectangle, merges nearby rectangles and paints
 * them all with a fill color.
 */
public class CPostprocVideoFieldsHide implements IPostprocVideoFilter {
	
	public void preprocess(
			Rectangle availableBounds,
			long timestamp,
			AmfValue metadata,
			String options
			) {
		
		// nothing
		
	}
	public void process(
			int[] hbuffer,
			int w, int h,
			int colorspace,
			long timestamp,
			AmfValue metadata,
			String options
			) {
		
		if (hbuffer==null)
			return;
		
		int hbwh = w*h;
		if (hbuffer.length < hbwh)
			return;
		
		if (options==null)
			return;
		
		// Options are "keycolor,fillcolor[,maxdst]" as decimal integers. With fewer than two
		// values the frame is left unchanged.
		String[] params = options.split(",");
		
		if (params.length < 2)
			return;
		
		int dcolor = Integer.parseInt(params[0]);
		int fcolor = Integer.parseInt(params[1]);
		
		
		// Translate to color space used
		
		if (colorspace==1) {
			
			dcolor = YuvConverter.rgbToYuv(dcolor);
			fcolor = YuvConverter.rgbToYuv(fcolor);
			
		}
		
		// Mask reduced precision of source image, so color proximity wont need to be exact
		int cmpmask = 0xF8F8F8;
		int cmpval = dcolor & cmpmask;
		cmpval = dcolor & cmpval;
		
		// Maximum distance between rectangles so they can be joined
		int maxdst = 5;
		if (params.length > 2) {
			maxdst = Integer.parseInt(params[2]);
		}
		
		
		// Find rectangles with matching color

		ArrayList availableRectangles = new ArrayList();
		
		for (int cp=0; cp<hbwh; cp++) {

			// Pixels already painted with the fill color start a new rectangle only if the fill
			// color itself matches the key.
			if ((hbuffer[cp] & cmpmask) == cmpval) {
				
				Rectangle chosenRectangle = new Rectangle(
						cp % w,
						cp / w,
						1, 1
						);
				
				boolean keepLooking = true;			
				// Grows the rectangle in all four directions until a full pass extends none of
				// them. A side moves out by one when any pixel along it matches.
				while (keepLooking) {
					keepLooking = false;
					
					// Scan position, reset to -1 when a border was extended
					int rlpe = -1;
					
					// rlpe -1 means an edge was just extended. It stays non-negative when the scan
					// finds no match, which ends the loop.
					while (chosenRectangle.x > 0 && rlpe < 0) {
						rlpe = (chosenRectangle.y * w) + chosenRectangle.x - 1;
						for (int hi=0; hi < chosenRectangle.height; hi++) {
							if ((hbuffer[rlpe] & cmpmask)==cmpval) {
								chosenRectangle.x--;
								chosenRectangle.width++;
								rlpe = -1;
								keepLooking = true;
								break;
							}
							rlpe = rlpe + w;
						}
					}				
					
					rlpe = -1;
					
					while (chosenRectangle.x + chosenRectangle.width < w && rlpe < 0) {
						rlpe = (chosenRectangle.y * w) + chosenRectangle.x + chosenRectangle.width;
						for (int hi=0; hi < chosenRectangle.height; hi++) {
							if ((hbuffer[rlpe] & cmpmask)==cmpval) {
								chosenRectangle.width++;
								rlpe = -1;
								keepLooking = true;
								break;
							}
							rlpe = rlpe + w;
						}
					}
					
					rlpe = -1;
					
					while (chosenRectangle.y > 0 && rlpe < 0) {
						rlpe = ((chosenRectangle.y - 1) * w) + chosenRectangle.x;
						for (int hi=0; hi < chosenRectangle.width; hi++) {
							if ((hbuffer[rlpe] & cmpmask)==cmpval) {
								chosenRectangle.y--;
								chosenRectangle.height++;
								rlpe = -1;
								keepLooking = true;
								break;
							}
							rlpe++;
						}
					}				

					rlpe = -1;
					
					while (chosenRectangle.y + chosenRectangle.height < h && rlpe < 0) {
						rlpe = ((chosenRectangle.y + chosenRectangle.height) * w) + chosenRectangle.x;
						for (int hi=0; hi < chosenRectangle.width; hi++) {
							if ((hbuffer[rlpe] & cmpmask)==cmpval) {
								chosenRectangle.height++;
								rlpe = -1;
								keepLooking = true;
								break;
							}
							rlpe++;
						}
					}				

				}
				
				
				// Found rectangle borders, apply final color
				
				for (int rly=0; rly<chosenRectangle.height; rly++) {
					int pos = ((chosenRectangle.y + rly) * w) + chosenRectangle.x;
					for (int rlx=0; rlx<chosenRectangle.width; rlx++) {
						hbuffer[pos] = fcolor;
						pos++;
					}
				}
				
				
				// Store
				
				availableRectangles.add(chosenRectangle);
				
			}
			
		}
		
		
		// Merge nearby rectangles until nothing changes
		
		boolean goagain = true;
		
		while (goagain) {
		
			goagain = false;
			
			for (int x=0; x < availableRectangles.size()-1; x++) {
				
				Rectangle basecomp = (Rectangle)(availableRectangles.get(x));
				
				for (int y=x+1; y<availableRectangles.size(); y++) {
					Rectangle currentcomp = (Rectangle)(availableRectangles.get(y));
					Rectangle u = new Rectangle(basecomp);
					// Rectangle.add gives the smallest rectangle that covers both.
					u.add(currentcomp);
					
					// Merges when the gap is at most maxdst on both axes. For example, widths 10
					// and 10 with a union width of 23 (gap 3) merge when maxdst is 5. Overlapping
					// rectangles always pass this test.
					if (u.width <= basecomp.width + currentcomp.width + maxdst &&
						u.height <= basecomp.height + currentcomp.height + maxdst) {
						
						// Should be merged
						
						basecomp = u;
						availableRectangles.set(x, basecomp);
						availableRectangles.remove(y);
						
						goagain = true;
						
						// Recheck the same index, which now holds the next rectangle
						y--;
					}
				}				
			}
		}

		// Should be fixed now
		
		for (int x=0; x<availableRectangles.size(); x++) {
			
			Rectangle rect = (Rectangle)(availableRectangles.get(x));
			
			for (int rly=0; rly<rect.height; rly++) {
				int pos = ((rect.y + rly) * w) + rect.x;
				for (int rlx=0; rlx<rect.width; rlx++) {
					hbuffer[pos] = fcolor;
					pos++;
				}
			}
			
		}

		
	}

	public boolean validate_event(InputEvent ievt, String options) {
		
		// Nothing at this moment
		
		return false;
	}
	
	public void destroy() {		
	}

}

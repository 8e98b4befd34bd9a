/*
 * Finds areas of an image painted in a key color and paints them over with a fill color. The
 * parameters are comma-separated decimals, color,fillColor[,padding], and both colors are
 * converted to YUV when color_space is 1. Each matching pixel seeds a rectangle that grows outward
 * while a neighbouring column or row holds any match, and the rectangle is filled at once.
 * Rectangles lying close together are then merged and filled again, which also covers the gaps
 * between them.
 */
package com.zenlelin.toolkit.filters;

import java.awt.Rectangle;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.toolkit.util.CImageYUV;

import java.util.ArrayList;

public class CPostprocVideoFieldsHide implements IPostprocVideoFilter
{
	@Override
	public void preprocess(Rectangle rectangle, long timestamp, CVHAMFData data, String filterInstanceParams)
	{
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public boolean validate_event(InputEvent event, String filterInstanceParams)
	{
		return false;
	}

	@Override
	public void process(int[] image, int width, int height, int color_space, long timestamp, CVHAMFData data, String filterInstanceParams)
	{
		if (image == null)
			return;
		
		// The image is a row-major array of width*height pixels; shorter arrays are ignored.
		if (image.length < width*height)
			return;
		
		if (filterInstanceParams == null)
			return;
		
		String [] params = filterInstanceParams.split(",");

		if (params.length < 2)
			return;
		
		int color = Integer.parseInt(params[0]);
		int fillColor = Integer.parseInt(params[1]);
		
		// assume color in RGB, we have to translate to YUV if YUV
		
		if (color_space == 1)
		{
			color = CImageYUV.RGB_TO_YUV(color);
			fillColor = CImageYUV.RGB_TO_YUV(fillColor);			
		}
		
		// Equal to color & 0x00f8f8f8: this drops the top byte and the low three bits of each
		// channel, so colors that differ only in those bits still match, as in the pixel test
		// below.
		color = color & (color & 0x00f8f8f8);
		
		int padding = 5;
		
		if (params.length > 2)
			padding = Integer.parseInt(params[2]);
		
		// search & destroy
		
		ArrayList<Rectangle> hidden_rects = new ArrayList<Rectangle>();
		
		for (int i = 0; i < width*height; i++)
			if ((image[i] & 0x00f8f8f8) == color)
			{
				// Pixel index i maps to column i%width and row i/width; for example, width 640 and
				// i 1300 give (20, 2).
				Rectangle r = new Rectangle(i%width, i/width, 1, 1);
						
				boolean grow = true;
				
				// Growing one side can bring matches next to another side, so all four directions
				// repeat until a full pass adds nothing.
				while (grow)
				{
					grow = false;
					
					// try grow on left while any pixel of the neighbouring column matches
					
					while (r.x > 0)
					{
						// Checks the column just left of the rectangle over its current height; a
						// single match is enough to extend.
						int off = r.y*width + r.x - 1;
						boolean fail = true;
						
						for (int h = 0; h < r.height; h++, off += width)
							if ((image[off] & 0x00f8f8f8) == color)
							{
								fail = false;
								break;
							}							
						
						if (fail)
							break;
						
						r.x--;
						r.width++;
						grow = true;
					}
					
					// try grow on right
					
					while (r.x+r.width < width)
					{
						int off = r.y*width + r.x + r.width;
						boolean fail = true;
						
						for (int h = 0; h < r.height; h++, off += width)
							if ((image[off] & 0x00f8f8f8) == color)
							{
								fail = false;
								break;
							}							
						
						if (fail)
							break;
						
						r.width++;
						grow = true;
					}
					
					// try grow on top
					
					while (r.y > 0)
					{
						int off = (r.y-1)*width + r.x;
						boolean fail = true;
						
						for (int w = 0; w < r.width; w++, off++)
							if ((image[off] & 0x00f8f8f8) == color)
							{
								fail = false;
								break;
							}							
						
						if (fail)
							break;
						
						r.y--;
						r.height++;
						grow = true;
					}

					// try grow on bottom
					
					while (r.y+r.height < height)
					{
						int off = (r.y+r.height)*width + r.x;
						boolean fail = true;
						
						for (int w = 0; w < r.width; w++, off++)
							if ((image[off] & 0x00f8f8f8) == color)
							{
								fail = false;
								break;
							}							
						
						if (fail)
							break;
						
						r.height++;
						grow = true;
					}
				}
				
				
				// create rectangle for hidden one, fill with prescribed color
				
				for (int h = 0; h < r.height; h++)
				{
					int off = (r.y + h) * width + r.x;
					
					for (int w = 0; w < r.width; w++, off++)
						image[off] = fillColor;
				}
				
				hidden_rects.add(r);
			}
		
		// join neighboring hidden rectangles
		
		boolean joined = true;
		
		// Merging enlarges a rectangle, which can bring it near others already compared, so passes
		// repeat until none joins.
		while (joined)
		{
			joined = false;
			
			for (int i = 0; i < hidden_rects.size()-1; i++)
			{
				Rectangle ri = hidden_rects.get(i);
					
				for (int j = i+1; j < hidden_rects.size(); j++)
				{			
					Rectangle rj = hidden_rects.get(j);
					
					Rectangle bb = new Rectangle(ri);
					bb.add(rj);
					
					// Two rects merge when their bounding box is no wider and no taller than their
					// summed sizes plus padding. For example, 10-wide rects at x 0 and x 13 give a
					// 23-wide box, within 10+10+5.
					if (bb.width <= ri.width + rj.width + padding &&
						bb.height <= ri.height + rj.height + padding)
					{
						// aggregation of rects not significantly larger, so we should join them
						
						ri = bb;
						hidden_rects.set(i, ri);
						
						hidden_rects.remove(j);
						j--;	// the next rect has moved into slot j

						joined = true;
					} else
						continue;				// try to join with next, since we didnt joined prev two.
				}
			}
		}
		
		// The merged boxes can cover pixels between the original rectangles, so they are filled
		// again.
		for (int i = 0; i < hidden_rects.size(); i++)
		{
			Rectangle r = hidden_rects.get(i);
			
			for (int h = 0; h < r.height; h++)
			{
				int off = (r.y + h) * width + r.x;
				
				for (int w = 0; w < r.width; w++, off++)
					image[off] = fillColor;
			}			
		}
	}
}

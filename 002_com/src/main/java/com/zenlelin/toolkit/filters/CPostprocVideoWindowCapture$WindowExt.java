package com.zenlelin.toolkit.filters;

import com.zenlelin.toolkit.util.NativeApi$Window;

import java.awt.Rectangle;
import java.util.ArrayList;

public class CPostprocVideoWindowCapture$WindowExt {

	public NativeApi$Window window;
	public ArrayList rcTitle;

	/**
	 * The capture argument is not used.
	 */
	CPostprocVideoWindowCapture$WindowExt(com.zenlelin.toolkit.filters.CPostprocVideoWindowCapture capture, NativeApi$Window window) {
		this.window = null;
		rcTitle = new ArrayList();
		this.window = window;
	}

	/**
	 * Subtract separating rectangles from some rectangles in this window.
	 */
	final void SubtractRect(Rectangle rc, int minWidthNotToSubtract) {
		int j = 0;

		while (j < rcTitle.size()) {
			Rectangle rcTarget = (Rectangle)rcTitle.get(j);
			Rectangle rcCut = rcTarget.intersection(rc);
			
			if (!rcCut.isEmpty()) {
				
				rcTitle.remove(j);
				
				ArrayList rcSubRects = CPostprocVideoWindowCapture.subtract_rect(rcTarget, rcCut, 12);
				for (int k = 0; k < rcSubRects.size(); k++) {
					Rectangle rcPending = (Rectangle)rcSubRects.get(k);
					
					if (rcPending.width >= minWidthNotToSubtract) {
						/// Adapt it.
						rcTitle.add(rcPending);
					}
				}
				
			}
			else {
				/// No cut.
				j++;
			}
		}
	}
}

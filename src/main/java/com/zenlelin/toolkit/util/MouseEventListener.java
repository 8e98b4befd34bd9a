/*
 * Extends GlobalMouseListener with one callback carrying event type, button, coordinates and
 * flags.
 */
package com.zenlelin.toolkit.util;

public interface MouseEventListener extends GlobalMouseListener {

	public void globalMouseEvent(int type, int button, int x, int y, int flags);
}

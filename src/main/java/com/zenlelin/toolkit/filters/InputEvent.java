package com.zenlelin.toolkit.filters;

/**
 * A remote input event as the video filters check it: its type ("mousePress", "mouseRelease",
 * "mouseMove", "mouseWheel", "keybdPress", "keybdRelease") and the screen position.
 */
public class InputEvent {
	public String type;
	public int x;
	public int y;

	public InputEvent(String type, int x, int y) {
		this.type = type;
		this.x = x;
		this.y = y;
	}
}

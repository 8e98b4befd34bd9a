/*
 * Callback receiving an event as three strings: type, description and context.
 */
package com.zenlelin.toolkit.util;

public interface IVHEventHandler 
{
	public void VHEvent(String type, String descr, String context);
}

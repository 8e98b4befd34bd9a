/*
 * Public mutable record: a name, an index starting at 0, an int array and a PropertyBag.
 */
package com.zenlelin.toolkit.util;

public class LibraryDescriptor
{
	public String name;
	public int index = 0;
	public int[] values = null;
	public PropertyBag properties = null;
}

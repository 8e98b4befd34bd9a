/*
 * Public mutable record: a key, type, size, weight and an untyped TreeMap of entries.
 */
package com.zenlelin.toolkit.util;

import java.util.TreeMap;

public class PropertyBag
{
	public String key = null;
	public int type = 0;
	public int size = 0;
	public float weight = 0.0f;
	public TreeMap entries = new TreeMap();
}

package com.zenlelin.nativelibs;

/**
 * Result of a library load, sent as text in the "loadlibs" events.
 */
public enum LibLoadStatus
{
	Undefined,
	Loaded,
	AlreadyLoaded,
	Error,
	NoPermission;

	public String getStatus()
	{
		return name();
	}
}

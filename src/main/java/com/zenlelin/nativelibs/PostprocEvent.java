package com.zenlelin.nativelibs;

/**
 * The slide-show events that PostprocPPT's native callbacks hand to its listener.
 */
public enum PostprocEvent
{
	INIT,
	QUIT,
	SLIDESHOWBEGIN,
	SLIDESHOWEND,
	SLIDESHOWNEXTSLIDE
}

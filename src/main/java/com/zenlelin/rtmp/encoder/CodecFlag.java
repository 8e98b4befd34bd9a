/*
 * Encoder flag with its integer value; ForceKeyframe is 1.
 */
package com.zenlelin.rtmp.encoder;

public enum CodecFlag
{
	ForceKeyframe ( 1 );

	private final int value;
	public int getValue()
	{
		return value;
	}

	CodecFlag( int value )
	{
		this.value = value;
	}
	
}

/*
 * Numbers each AMF value kind with the int code that getValue returns, counting up from 0 to 12 in
 * declaration order.
 */
package com.zenlelin.rtmp;

public enum AmfType
{
	ValNumber(0),
	ValBool(1),
	ValString(2),
	ValObject(3),
	ValMovieClip(4),
	ValNull(5),
	ValUndefined(6),
	ValReference(7),
	ValECMAarray(8),
	ValDataEnd(9),
	ValStrictArray(10),
	ValDate(11),
	ValLongString(12);

	private final int value;
	public final int getValue(){return value;}

	private AmfType(int a_value)
	{ value = a_value; }
}

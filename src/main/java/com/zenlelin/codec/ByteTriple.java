/*
 * Plain holder for three bytes, all zero until set.
 */
package com.zenlelin.codec;

class ByteTriple
{
	byte first = 0;
	byte second = 0;
	byte third = 0;
}

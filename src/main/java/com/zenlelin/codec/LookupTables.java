/*
 * Bundles three lookup arrays by reference; the constructor stores the given arrays as they are,
 * without copying.
 */
package com.zenlelin.codec;

class LookupTables
{
	public short[] primaryTable;
	public short[] secondaryTable;
	public byte[] indexTable;

	public LookupTables(int[] specificData, short[] primaryTable, short[] secondaryTable, byte[] indexTable)
	{
		this.primaryTable = primaryTable;
		this.secondaryTable = secondaryTable;
		this.indexTable = indexTable;
	}
}

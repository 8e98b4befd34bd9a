/*
 * Describes one request to LibraryLoader.loadLibrary: the file to provide, an optional permission
 * token and the checksum table to verify against. loadLibrary writes tempPath back into the entry,
 * and loadAfterVerify picks whether the file is also loaded or only extracted.
 */
package com.zenlelin.nativelibs;

public class LibraryEntry
{
	/**
	 * Name of the library file
	 */
	public String				fileName;

	/*
	 * Authorization token required to load the library. If authToken is null or empty, no permission check takes place.
	 */
	public String				authToken;

	/**
	 * 2-dimensional array where each element lists the file name, the MD5 hash and the file size.
	 */
	public String[][]			libTable	= LibraryLoader.libTable;

	/**
	 * Filesystem path to the temporary copy of the library.
	 */
	public String				tempPath	= null;

	/**
	 * If true, the library is loaded with System.load once it has been verified or extracted.
	 * If false, it is only placed in the temporary directory.
	 */
	public boolean				loadAfterVerify = true;

	/**
	 * Only name and token are set here. The table defaults to LibraryLoader.libTable, and loading
	 * after verification defaults to on.
	 */
	public LibraryEntry(String fileName, String authToken)
	{
		this.fileName = fileName;
		this.authToken = authToken;
	}
}

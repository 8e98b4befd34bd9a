package com.zenlelin.nativelibs;

public class LibraryConfig {
	public String libName;
	public String fileName;
	public String[][] table = NativeLibLoader.libTable;
	
	public String targetPath = null;
	public boolean keepCopy = true;
	
	public String expectedMd5 = "";
	public int expectedSize = 0;
	
	public LibraryConfig(String fileName, String libName){
		this.fileName = fileName;
		this.libName = libName;
	}
}

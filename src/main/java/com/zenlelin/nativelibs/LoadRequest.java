package com.zenlelin.nativelibs;

public class LoadRequest {
	public String key;
	public String fileName;
	public String[][] table = NativeLibLoader.libraries;
	
	public String localPath = null;
	public boolean keepCopy = true;
	
	public String expectedMd5 = "";
	public int expectedSize = 0;
	
	public LoadRequest(String fileName, String key){
		this.fileName = fileName;
		this.key = key;
	}
}

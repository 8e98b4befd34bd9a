package com.zenlelin.rtsp;

import java.awt.Dimension;

public class TrackInfo {

	public String mediaType="";
	public String encodingName="";
	public String controlUrl="";
	public int payloadType=0;
	public int clockRate=0;
	public String[] fmtpParams=new String[0];
	public Dimension frameSize=new Dimension(0,0);
	
	public TrackInfo() {}
	
	public TrackInfo(String mediaType,String encodingName,String controlUrl,int payloadType,int clockRate) {
		this.mediaType=mediaType;
		this.encodingName=encodingName;
		this.controlUrl=controlUrl;
		this.payloadType=payloadType;
		this.clockRate=clockRate;
	}
}

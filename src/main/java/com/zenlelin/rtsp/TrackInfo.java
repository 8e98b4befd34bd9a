/*
 * Holds the description of one media track from an rtpmap and its format parameters, with empty or
 * zero defaults for anything not given.
 */
package com.zenlelin.rtsp;

import java.awt.Dimension;

public class TrackInfo {

	public String mediaType="";
	public String encodingName="";
	public String controlUrl="";
	public int payloadType=0;
	public int clockRate=0;
	// an rtpmap without a channel count means one channel
	public int channels=1;
	public String[] formatParams=new String[0];
	public Dimension frameSize=new Dimension(0,0);
	
	public TrackInfo() {}
	
	public TrackInfo(String payloadType,String encodingName,String mediaType,int clockRate,int channels) {
		this.mediaType=mediaType;
		this.encodingName=encodingName;
		// Integer.parseInt throws NumberFormatException if the payload type text is not a decimal
		// number.
		this.payloadType=Integer.parseInt(payloadType);
		this.clockRate=clockRate;
		this.channels=channels;
	}
}

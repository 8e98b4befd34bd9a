/*
 * Maps RTCP packet type names to their numeric codes, which can be compared with the packetType
 * read by RtcpInterleavedMessage.
 */
package com.zenlelin.media;

public enum RtcpPacketType {
	
	RTCP_FIR(0xC0),
	RTCP_NACK(0xC1),
	RTCP_SMPTETC(0xC2),
	RTCP_IJ(0xC3),
	RTCP_SR(200),
	RTCP_RR(201),
	RTCP_SDES(202),
	RTCP_BYE(203),
	RTCP_APP(204),
	RTCP_RTPFB(205), // Generic RTP Feedback
	RTCP_PSFB(206), // Payload-specific feedback
	RTCP_XR(207),
	RTCP_AVB(208),
	RTCP_RSI(209),
	RTCP_TOKEN(210);

	private final int code;

	public int getCode() {
		return code;
	}

	private RtcpPacketType(int code) {
		this.code = code;
	}

}

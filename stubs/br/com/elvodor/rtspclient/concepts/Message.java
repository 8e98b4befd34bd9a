/*
 * Stand-in for the outside RTSP client library br.com.elvodor.rtspclient, which no package registry serves.
 * Own code written from this project's calls (README, "Stand-ins and peers").
 */
package br.com.elvodor.rtspclient.concepts;

import br.com.elvodor.rtspclient.headers.CSeqHeader;

/** What travels on the RTSP connection: requests, responses, and the interleaved RTP and RTCP blocks. */
public interface Message {

	String getLine();

	void addHeader(Header header);

	Header[] getHeaders();

	CSeqHeader getCSeq();

	/** @throws br.com.elvodor.rtspclient.MissingHeaderException when the message has no such header */
	Header getHeader(String name);

	/** The bytes written to the connection. */
	byte[] getBytes();

	EntityMessage getEntityMessage();

	Message setEntityMessage(EntityMessage entityMessage);
}

/*
 * Stand-in for the outside RTSP client library br.com.elvodor.rtspclient, which no package registry serves.
 * Own code written from this project's calls (README, "Stand-ins and peers").
 */
package br.com.elvodor.rtspclient.headers;

import br.com.elvodor.rtspclient.concepts.Header;

/** The CSeq header, renumbered when a request is sent again. */
public class CSeqHeader extends Header {

	public CSeqHeader(int value) {
		super("CSeq", Integer.toString(value));
	}

	public void setValue(int value) {
		this.value = Integer.toString(value);
	}
}

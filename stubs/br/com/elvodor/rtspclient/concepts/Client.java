/*
 * Stand-in for the outside RTSP client library br.com.elvodor.rtspclient, which no package registry serves.
 * Own code written from this project's calls (README, "Stand-ins and peers").
 */
package br.com.elvodor.rtspclient.concepts;

import java.net.URI;

/** The client as its listener sees it (the sender of every callback). Failures go to the listener. */
public interface Client {

	/** SETUP of one track over interleaved TCP, RTP on the channel and RTCP on channel + 1. */
	void setup(URI uri, int channel, String control);

	void play();

	void teardown();

	/** Writes a message: a request (registered for its answer) or an interleaved block. */
	void send(Message message);

	/** Takes a WWW-Authenticate challenge; true when the request can be sent again with credentials. */
	boolean setAuthCfg(String challenge);

	int nextCSeq();
}

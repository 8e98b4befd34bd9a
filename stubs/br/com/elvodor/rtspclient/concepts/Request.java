/*
 * Stand-in for the outside RTSP client library br.com.elvodor.rtspclient, which no package registry serves.
 * Own code written from this project's calls (README, "Stand-ins and peers").
 */
package br.com.elvodor.rtspclient.concepts;

/** An RTSP request; toString() gives its text. */
public interface Request extends Message {

	enum Method { DESCRIBE, SETUP, PLAY, TEARDOWN }

	Method getMethod();

	String getURI();
}

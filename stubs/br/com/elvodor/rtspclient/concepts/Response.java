/*
 * Stand-in for the outside RTSP client library br.com.elvodor.rtspclient, which no package registry serves.
 * Own code written from this project's calls (README, "Stand-ins and peers").
 */
package br.com.elvodor.rtspclient.concepts;

/** An RTSP response, with its body as the entity message. */
public interface Response extends Message {

	int getStatusCode();
}

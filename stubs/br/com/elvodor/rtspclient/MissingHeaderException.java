/*
 * Stand-in for the outside RTSP client library br.com.elvodor.rtspclient, which no package registry serves.
 * Own code written from this project's calls (README, "Stand-ins and peers").
 */
package br.com.elvodor.rtspclient;

/** Unchecked: a message has no header of the asked name. */
public class MissingHeaderException extends RuntimeException {

	public MissingHeaderException(String name) {
		super(name);
	}
}

/*
 * Stand-in for the outside RTSP client library br.com.elvodor.rtspclient, which no package registry serves.
 * Own code written from this project's calls (README, "Stand-ins and peers").
 */
package br.com.elvodor.rtspclient;

/** Unchecked: thrown by the message parsers without a throws clause. */
public class IncompleteMessageException extends RuntimeException {

	public IncompleteMessageException() {
	}
}

/*
 * Opens an HTTP CONNECT tunnel over an already connected SocketChannel, bounded by a timeout.
 * connect puts the channel, host and port on a new task, runs performHandshake on its own thread
 * and waits up to the timeout. If the thread is still running, it closes the channel so the
 * blocked write or read fails, then waits for the thread to end. The outcome comes back through
 * the succeeded field. performHandshake sends the request, with Basic proxy credentials taken from
 * RtmpClient's static settings, reads until the blank line that ends the headers, and accepts only
 * an HTTP/1.x 200 status line.
 */
package com.zenlelin.rtmp;

import com.zenlelin.toolkit.util.Base64;
import com.zenlelin.toolkit.util.SSLSocketChannel;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class HandshakeTask implements Runnable {
	SocketChannel socket;
	String host;
	String port;
	boolean succeeded = false;
	
    protected HandshakeTask() {
	}
	
	@Override
	public void run() {
        succeeded = HandshakeTask.performHandshake(socket, host, port);
	}
	
	protected static boolean performHandshake(SocketChannel socket, String host, String port) {
		// connect to proxy
    	try {
            // we need to unwrap proxied socket
            try {
                // A channel that is not an SSLSocketChannel makes this cast throw; the exception
                // is swallowed and the channel is used as given. A wrapper is replaced by its
                // inner channel, so the CONNECT exchange goes over that channel.
                SSLSocketChannel wrapper = (SSLSocketChannel) socket;
                if (wrapper != null) {
                    socket = (SocketChannel) wrapper.getChannel();
                }
            }catch (Exception ee) {}

            // form HTTP CONNECT request
            String connect_request = String.format("CONNECT %s:%s HTTP/1.1\r\n", host, port);

            connect_request += String.format("Host: %s:%s\r\n", host, port);

            // enable auth
            if (RtmpClient.directConnectDisabled &&
                    (RtmpClient.proxyUser.length() > 0 || RtmpClient.proxyPassword.length() > 0)) {
                // if proxy defined then apply AUTH only for specific server
                if (RtmpClient.proxyHost.length() == 0 ||
                        socket.socket().getInetAddress().getHostName().equals(RtmpClient.proxyHost)) {
                    // Credentials are sent only when direct connect is disabled, a user or
                    // password is set, and either no proxy host is configured or the peer's host
                    // name matches it; user "u" with password "p" is encoded from "u:p".
                    String auth = RtmpClient.proxyUser + ':' + RtmpClient.proxyPassword;
                    connect_request += "Proxy-Authorization: Basic " + Base64.encodeToString(auth.getBytes(), false) + "\r\n";
                }
            }

            // The empty line ends the request headers; without it the proxy keeps waiting for more
            // headers.
            connect_request += "\r\n";

		
			// send it
			ByteBuffer request = ByteBuffer.wrap(connect_request.getBytes("US-ASCII"));
			// write may send only part of the buffer, so the loop repeats; a count of zero or less
			// is treated as failure rather than retried.
			while (request.remaining() > 0) {
				if (socket.write(request) <= 0)
					return false;
			}
			
			// read response
			ByteBuffer response = ByteBuffer.allocate(1024);
			byte[] chunk = null;
			parse_response: while (true) {
				// A full buffer is grown by 1024 bytes, and the bytes already read are copied in,
				// so long response headers are never cut off.
				if (response.remaining() == 0) {
					response.flip();
					ByteBuffer tmp = ByteBuffer.allocate(1024 + response.remaining());
					tmp.put(response);
					response = tmp;
				}
				
				// A read count of 0, or -1 at end of stream, before the headers are complete fails
				// the handshake.
				if (socket.read(response) <= 0)
					return false;
				chunk = response.array();				

				// search for the end of the response headers
				int bodyOffset = 0;
				// The whole buffer is rescanned after each read. A match at index 0 gives offset
				// 4, so a nonzero offset always means CRLF CRLF was found.
				scan_response: for (int i = 0; i + 3 < response.position(); ++i) {
					if (chunk[i] == '\r' && chunk[i+1] == '\n'
							&& chunk[i+2] == '\r' && chunk[i+3] == '\n') {
						bodyOffset = i + 4;
						break scan_response;
					}
				}
	
				if (bodyOffset != 0)
					break parse_response;
			}
			
			// validate response
			String[] resp_lines = (new String(chunk, 0, response.position(), "US-ASCII")).split("\r\n");
			String http_ver = resp_lines[0];
			// "HTTP/1.1 200 Connection established" passes, while "HTTP/1.0 407 Proxy
			// Authentication Required" fails. Any body bytes after the headers are ignored.
			if (!http_ver.matches("HTTP/1\\.\\d\\s+200.*"))
				return false;
	
			return true;
    	}
    	catch (Exception ex) {
    		// Any failure, including a channel closed by the timeout in connect, yields false.
    		ex.printStackTrace();
    		return false;
    	}
 	}
	
	/**
	 * timeout is in milliseconds and goes to Thread.join, where 0 means wait without limit. A true
	 * result means the proxy answered 200 before the timeout.
	 */
	public static boolean connect(SocketChannel socket, String host, String port, int timeout) {
		HandshakeTask handshaker = new HandshakeTask();
		handshaker.socket = socket;
		handshaker.host = host;
		handshaker.port = port;
		Thread handshakeThread = new Thread(handshaker);
		handshakeThread.start();
		try {
	    	handshakeThread.join(timeout);
	    	if (handshakeThread.isAlive()) {
	    		// Closing the channel unblocks the handshake thread. The second, unbounded join
	    		// then makes sure succeeded is final before it is read.
	    		handshaker.socket.close();
	    		handshakeThread.join();
	    	}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return handshaker.succeeded;
	}

}

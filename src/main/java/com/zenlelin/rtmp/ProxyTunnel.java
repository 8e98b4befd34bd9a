/*
 * Opens an HTTP CONNECT tunnel on an already connected channel so that later traffic reaches
 * targetHost:targetPort. openTunnel writes the request, adding Basic credentials from RtmpClient's
 * static proxy settings when they apply. It then reads until the blank line that ends the headers
 * and succeeds only on a 200 status. connectWithTimeout runs it on its own thread and bounds the
 * wait.
 */
package com.zenlelin.rtmp;

import com.zenlelin.toolkit.util.Base64;
import com.zenlelin.toolkit.util.SSLSocketChannel;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class ProxyTunnel implements Runnable {
	SocketChannel socket;
	String targetHost;
	String targetPort;
	/**
	 * Set by the worker thread; the join in connectWithTimeout makes the write visible to the
	 * caller.
	 */
	boolean success = false;
	
	RtmpClient context;
	
	protected ProxyTunnel()
	{
	}
	
	@Override
	public void run() 
	{
		success = openTunnel( socket, targetHost, targetPort, context );
	}
	
	protected static boolean openTunnel( SocketChannel socket, String targetHost, String targetPort, RtmpClient context )
	{
		// unwrap an SSL channel to tunnel over its underlying channel
		try {
			// A plain channel fails the cast and the exception is ignored, so the socket is used
			// unchanged.
			SSLSocketChannel channel = (SSLSocketChannel) socket;
			if ( channel != null ) {
				socket = (SocketChannel) channel.getChannel();
			}
		}
		catch ( Exception e )
		{
		}
		try {
			context.onStatus( null, "[info]", "connection - http - request" );
			
			String reqText = ""
				+ String.format( "CONNECT %s:%s HTTP/%s\r\n", targetHost, targetPort, "1.1" )
				+ String.format( "Host: %s:%s\r\n", targetHost, targetPort );
			
			// Credentials are sent only when direct connect is disabled, a user or password is
			// set, and either no proxy host is configured or it equals the socket's peer host
			// name.
			if ( RtmpClient.directConnectDisabled 
				&& ( RtmpClient.proxyUser.length() > 0 || RtmpClient.proxyPassword.length() > 0 ) 
				&& ( RtmpClient.proxyHost.length() == 0 || socket.socket().getInetAddress().getHostName().equals( RtmpClient.proxyHost ) ) )
			{
				String proxyAuth = RtmpClient.proxyUser + ":" + RtmpClient.proxyPassword;
				reqText += String.format( "Proxy-Authorization: Basic %s\r\n", Base64.encodeToString( proxyAuth.getBytes(), false ) );
			}
			
			reqText += "\r\n";
			
			ByteBuffer header = ByteBuffer.wrap( ( reqText ).getBytes( "US-ASCII" ) );
			while( header.remaining() > 0 ) {
				int sent = socket.write( header );
				if ( sent <= 0 )
				return false;
			}
			
			context.onStatus( null, "[info]", "connection - http - response" );
			
			ByteBuffer body = ByteBuffer.allocate( 1024 );
			while( true ) {
			// A full buffer is replaced by one 1024 bytes larger that keeps what was read, e.g.
			// 1024 bytes grow into a 2048-byte buffer.
			if ( body.remaining() == 0 ) {
				body.flip();
				ByteBuffer newBody = ByteBuffer.allocate( body.remaining() + 1024 );
				newBody.put( body );
				body = newBody;
			}
			int recv = socket.read( body );
			if ( recv <= 0 ) {
				return false;
			}
			// look for the end of the response headers (CRLF CRLF)
			byte[] array = body.array();
			int bodyFull = 0;
			// Rescans all bytes after every read; for "HTTP/1.1 200 OK\r\n\r\n" the match is at
			// 15, giving bodyFull 19.
			for ( int i = 0; i + 3 < body.position(); i += 1 ) {
				if ( array[ i + 0 ] == 13 && array[ i + 1 ] == 10 && array[ i + 2 ] == 13 && array[ i + 3 ] == 10 ) {
				bodyFull = i + 4;
				}
			}
			if ( bodyFull != 0 ) {
				String headers[] = new String( array, 0, bodyFull, "US-ASCII" ).split( "\r\n" );
				if ( !headers[ 0 ].matches( "HTTP/1\\.\\d\\s+200.*" ) ) {
				context.onStatus( null, "[info]", "connection - http - failed: " + headers[ 0 ] );
				return false;
				}
				break;
			}
			}
		} catch ( Exception e ) {
			 e.printStackTrace();
			 return false;
		}
		context.onStatus( null, "[info]", "connection - http - succeeded" );
		return true;
	}
	
	public static boolean connectWithTimeout( SocketChannel socket, String targetHost, String targetPort, int timeout, RtmpClient context )
	{
		ProxyTunnel proxy = new ProxyTunnel();
		proxy.socket = socket;
		proxy.targetHost = targetHost;
		proxy.targetPort = targetPort;
		proxy.context = context;
		
		Thread th = new Thread( proxy );
		th.start ();
		
		try {
			th.join ( timeout );
			// After timeout milliseconds, closing the socket makes the blocked read or write
			// throw, so openTunnel returns false and the second join ends.
			if( th.isAlive() )
			{
				proxy.socket.close();
				th.join();
			}
		}
		catch ( Exception e1 ) {
			e1.printStackTrace ();
			return false;
		}
		
		return proxy.success;
	}
}

package com.zenlelin.toolkit.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Handles one client that ServerAcceptLoop accepted: reads the request head and answers
 * 404, since no page of the program names a document for this server to serve.
 */
class SharedObjectCode implements Runnable
{
	final Socket client;

	SharedObjectCode(ServerAcceptLoop loop)
	{
		// taken now: the loop replaces owner.clientSocket with the next accepted client
		client = loop.owner.clientSocket;
	}

	@Override
	public void run()
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
			String line;
			while((line = in.readLine()) != null && line.length() > 0) {}
			OutputStream out = client.getOutputStream();
			out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
			out.flush();
		}
		catch(IOException e)
		{
		}
		try
		{
			client.close();
		}
		catch(IOException e)
		{
		}
	}
}

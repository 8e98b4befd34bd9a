/*
 * Runs a TinyWebServer's accept loop, writing the owner's serverSocket, clientSocket and running
 * fields. It binds port owner.port with address reuse, then stores each accepted socket in
 * owner.clientSocket with a 10-second read timeout and starts a SharedObjectCode thread for it.
 */
package com.zenlelin.toolkit.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

class ServerAcceptLoop implements Runnable
{
	final TinyWebServer owner;
	
	ServerAcceptLoop(TinyWebServer owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void run() 
	{
		try 
		{
			// Any IOException, including one from closing serverSocket during accept, ends the
			// loop, clears owner.running and is printed.
			owner.serverSocket = new ServerSocket();
			owner.serverSocket.setReuseAddress(true);
			owner.serverSocket.bind(new InetSocketAddress(owner.port));		
			// Set only after the bind succeeds, so running never reports an unbound socket.
			owner.running = true;
			
			while(owner.running)
			{
				owner.clientSocket = owner.serverSocket.accept();
				owner.clientSocket.setSoTimeout(10000);
				
				Thread sharedObjectThread = new Thread(new SharedObjectCode(this));
				sharedObjectThread.start();
				
				try 
				{
					// owner.running is checked only between accepts, after this 100 ms pause.
					Thread.sleep(100);
				} 
				catch (InterruptedException e1) 
				{
					e1.printStackTrace();
				}
			}
		} 
		catch (IOException e1) 
		{
			owner.running = false;
			e1.printStackTrace();
		}
	}
}

/*
 * Probes local ports by binding sockets. isPortFree reports true only when a TCP ServerSocket and
 * a UDP DatagramSocket both bind the given port; findFreePort asks the system for an ephemeral UDP
 * port and retries until TCP binds the same number. Both close their sockets before returning, so
 * a port is known free only at that moment.
 */
package com.zenlelin.toolkit.util;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;

public class PortUtil 
{
	public static boolean isPortFree(int port)
	{
		ServerSocket serverSocket = null;
        DatagramSocket datagramSocket = null;

        try 
        {
        	serverSocket = new ServerSocket(port);
        	serverSocket.setReuseAddress(true);       	
        	
        	// Reached only after the TCP bind succeeded; a UDP failure still closes the TCP socket
        	// in finally.
        	datagramSocket = new DatagramSocket(port);
        	datagramSocket.setReuseAddress(true);
        	
            return true;
        } 
        catch (IOException e) 
        {
        		
        } 
        finally 
        {
            if (datagramSocket != null)
            {
            	datagramSocket.close();
            }

            if (serverSocket != null) 
            {
                try 
                {
                	serverSocket.close();
                } 
                catch (IOException e) { }
            }
        }

        return false;	
	}
		
	public static int findFreePort()
	{
		// Always overwritten, because the loop ends only after a bind on the port read from the
		// UDP socket.
		int port = 1940;
		
		ServerSocket serverSocket = null;
        DatagramSocket datagramSocket = null;

        while(serverSocket == null) 
        {
	        try 
	        {   
				// Port 0 lets the system choose; a failed TCP bind leaves serverSocket null and
				// the loop tries another port.
				datagramSocket = new DatagramSocket(0);
				datagramSocket.setReuseAddress(true);
				
				port = datagramSocket.getLocalPort();				
				
				serverSocket = new ServerSocket(port);
			 	serverSocket.setReuseAddress(true);
				
	        }
	        catch(IOException e)
	        {
	        	
	        }
	        finally 
	        {
	            if (datagramSocket != null)
	            {
	            	datagramSocket.close();
	            }	
	            
	            if (serverSocket != null) 
	            {
	                try 
	                {
	                	serverSocket.close();
	                } 
	                catch (IOException e) { }
	            }
	        }
        }
		
		return port;
	}
}

/*
 * Listens for TCP connections on a port parsed from a URL and keeps a list of per-connection
 * Heartbeat objects. connect closes any earlier session, parses the port and starts a worker
 * thread on run, which binds a non-blocking server channel, accepts clients through a selector and
 * sweeps out dead connections about once a second. Subclasses supply each connection through
 * createConnection and hear of removals through onConnectionRemoved; the base versions accept
 * nothing and do nothing. close stops the loop, waits for the worker, and closes the selector and
 * every connection left.
 */
package com.zenlelin.amf;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;

import com.zenlelin.rtmp.Heartbeat;
import com.zenlelin.rtmp.RtmpClient;

public class ConnectionServer extends Thread {

	//
	// An RTMP server connection
	//

	protected String					url;
	/**
	 * Guards the connections list and the stopping flag between the worker and callers of close.
	 */
	protected Object					lock = new Object();
	protected LinkedList		connections = new LinkedList();
	protected int								port;
	protected boolean						running = false;
	protected boolean						stopping;
	protected ServerSocketChannel 	serverChannel;
	protected Selector 			selector;
	private Thread				worker;
	
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	protected synchronized long connect(String address) {
		close();

		url = address;
		String connectAddress = "";
		port = 1935;

		int start = url.indexOf("://");
		int end = -1;
		if (start >= 0) {
			start += 3;
			end = url.indexOf("/", start);
		}
		
		// With no slash after the host part connectAddress stays empty and the port stays 1935.
		if (end >= 0) {
			connectAddress = url.substring(start, end);
			start = end + 1;
		}

		if (connectAddress.length() > 0) {
			int p = connectAddress.indexOf(":");
			if (p >= 0) {
				// A non-numeric port throws NumberFormatException; zero or negative keeps 1935.
				int portTest = Integer.parseInt(connectAddress.substring(p + 1));
				if (portTest > 0)
					port = portTest;
			}
		}
		
		running = true;
		
		// A new thread each time, so a later connect runs again.
		worker = new Thread(this);
		worker.start();
		
		return 0L;
	}

	/**
	 * Wakes the selector so select returns at once, and joins the worker before closing the
	 * selector the worker still uses.
	 */
	protected synchronized long close() {
		if (running) {
			logEvent("server connection", "close", "");
			running = false;
		}

		synchronized (lock) {
			stopping = true;
		}

		if (selector != null)
			selector.wakeup();
		
		if (serverChannel != null)
			try { serverChannel.close(); } catch (IOException e) { }
		serverChannel = null;
		
		try { if (worker != null) worker.join(); } catch (InterruptedException e) { }
		
		if (selector != null)
			try { selector.close(); } catch (IOException e) { }
		selector = null;

		synchronized (lock) {
			Iterator i = connections.iterator();
			while (i.hasNext())
				((Heartbeat)i.next()).close();
			connections.clear();
		}
		
		return 0L;
	}

	protected void logEvent(String category, String event, String info) {
	}

	public void run() {
		logEvent("server connection", "open", "");
		// Cleared here at the start of each run so a later connect can loop again after close set
		// it.
		stopping = false;

		try {
			bind();
		} catch (IOException e) {
			logEvent("server init exception", e.getMessage(), e.getLocalizedMessage());
			e.printStackTrace();
			return;
		}
		
		while (!stopping) {
			try {
				// The one-second timeout bounds how long the stopping check and the
				// dead-connection sweep wait when nothing arrives.
				selector.select(1000);
				
				for (Iterator i = selector.selectedKeys().iterator(); i.hasNext();) {
					SelectionKey key = (SelectionKey)i.next();
					// A handled key must leave the selected set, or the next select reports it
					// again.
					i.remove();
					
					if (key.isValid() && key.isAcceptable()) {
						SocketChannel channel = serverChannel.accept();
						Heartbeat client = createConnection(channel);
						// When createConnection returns null the accepted socket is closed at
						// once.
						if (client != null)
							synchronized (lock) {
								System.out.println("server add connection");
								connections.add(client);
							}
						else
							channel.close();
					}
				}
			}  catch (IOException e) {
				logEvent("select exception", e.getMessage(), e.getLocalizedMessage());
				e.printStackTrace();
			}

			// After each removal the iterator is restarted from the head, avoiding
			// ConcurrentModificationException; onConnectionRemoved runs while the lock is held.
			synchronized (lock) {
				for (Iterator i = connections.iterator(); i.hasNext();) {
					Heartbeat client = (Heartbeat)i.next();
					if (!client.isAlive()) {
						System.out.println("server remove connection");
						client.close();
						connections.remove(client);
						onConnectionRemoved(client);
						i = connections.iterator();
					}
				}
			}
		}
	}
	
	protected long bind() throws IOException {
		serverChannel = ServerSocketChannel.open();
		// The channel must be non-blocking before it can register with the selector.
		serverChannel.configureBlocking(false);
		serverChannel.socket().bind(new InetSocketAddress(port));
		selector = Selector.open();
		serverChannel.register(selector, SelectionKey.OP_ACCEPT);
		
		return RtmpClient.STATUS_OK;
	}

	protected Heartbeat createConnection(SocketChannel channel) {
		return null;
	}
	
	protected void onConnectionRemoved(Heartbeat client) {

	}
}

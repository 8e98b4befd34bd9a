/*
 * Runs a non-blocking accept loop on its own worker thread and hands each accepted socket to
 * createConnection, keeping every Heartbeat that comes back. startServer first shuts down any
 * earlier run, takes the port from the URL and starts the worker. run binds the socket, then
 * selects in a loop until stopped is set, and drops connections whose Heartbeat is no longer
 * alive. shutdown sets stopped, wakes and joins the worker, closes the selector and closes every
 * tracked connection. The connections list is shared between threads and is touched only under
 * lock, and createConnection, onConnectionRemoved and logEvent do nothing here.
 */
package com.zenlelin.rtmp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class RtmpServer extends Thread {
	protected String url;
	protected int port;
	protected Object lock = new Object();
	protected LinkedList connections = new LinkedList();
    protected ServerSocketChannel server;
    protected Selector selector;
	protected boolean running = false;
	protected boolean stopped;
	private Thread worker;

	@Override
	protected void finalize() throws Throwable {
		shutdown();

		super.finalize();
	}
	protected synchronized long startServer(String url) {
		shutdown();

		this.url = url;
		port = 1935;
		int i1 = this.url.indexOf("://");
		int i2 = -1;
		if (i1 >= 0) {
			i1 += 3;
			i2 = this.url.indexOf("/", i1);
		}
		String addr = "";
		if (i2 >= 0) {
			addr = this.url.substring(i1, i2);
		}
		String host = addr;
		if (host.length() > 0) {
			i1 = host.indexOf(":");
			if (i1 >= 0) {
				int parsedPort = Integer.parseInt(host.substring(i1 + 1));
				if (parsedPort > 0) {
					port = parsedPort;
				}
			}
		}

		running = true;
		// Cleared before the thread starts, so a shutdown right after this call is not undone by run.
		stopped = false;
		worker = new Thread(this);
		worker.start();
		return 0;
	}

	protected synchronized long shutdown() {
		if (running) {
			logEvent("server connection", "close", "");
			running = false;
		}
		
		synchronized (lock) {
			stopped = true;
		}
		if (selector != null) {
			selector.wakeup();
		}
    	if (server != null) {
    		try {
    			server.close();
    		} catch (IOException e) {
    		}
    	}
		server = null;
		try {
			// No worker means the loop was never started, so there is nothing to wait for.
			if (worker != null) {
				worker.join();
			}
		} catch (InterruptedException e) {
		}
		if (selector != null) {
			// Closing the selector deregisters the server channel, which only then releases the port.
			try {
				selector.close();
			} catch (IOException e) {
			}
			selector = null;
		}
		synchronized (lock) {
			Iterator i = connections.iterator();
			while(i.hasNext()) {
				Heartbeat thread = (Heartbeat)i.next();
				thread.close();
			}
			connections.clear();
			return 0;
		}
	}    
	protected Heartbeat createConnection(SocketChannel channel) {
		return null;
	}
	protected void onConnectionRemoved(Heartbeat heartbeat) {
	}
	protected void logEvent(String event, String intent, String param) {
	}
	public void run() {
		logEvent("server connection", "open", "");
		
		try {
			bindServer();
		} catch (IOException e) {
			logEvent("server init exception", e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
			return;
		}

		logEvent("server connection", "opened", "");
		// The one-second select timeout limits how long the loop can go without checking stopped.
		while (!stopped) {
			Set keys;

			try {
				selector.select(1000);
				keys = selector.selectedKeys();
				Iterator i = keys.iterator();

				while (i.hasNext()) {
					SelectionKey key = (SelectionKey)i.next();
					i.remove();
					if (key.isValid() && key.isAcceptable()) {
						SocketChannel channel = (SocketChannel)server.accept();
						Heartbeat hb = createConnection(channel);
						if (hb != null) {
							synchronized (lock) {
					    		System.out.println("server add connection");
								connections.add(hb);
								logEvent("server connection", "added", Integer.toString(connections.size()));
							}
						} else {
							// close channel
							channel.close();
						}
					}
				}
			} catch (IOException e) {
				logEvent("select exception", e.getMessage(), e.getStackTrace().toString());
				e.printStackTrace();
			}
			synchronized (lock) {
				Iterator i = connections.iterator();
				while(i.hasNext()) {
					Heartbeat thread = (Heartbeat)i.next();
					if (!thread.isAlive()) {
			    		System.out.println("server remove connection");
						thread.close();
						connections.remove(thread);
						onConnectionRemoved(thread);
						// Removing through the list breaks the current iterator, so after each
						// removal the scan starts again from the head.
						i = connections.iterator();
					}
				}
			}
		}
	}
	protected long bindServer() throws IOException {
		server = ServerSocketChannel.open();
		server.configureBlocking(false);
		server.socket().bind(new InetSocketAddress(port));
		selector = Selector.open();
		server.register(selector, SelectionKey.OP_ACCEPT);
		return RtmpClient.STATUS_OK;
	}
}

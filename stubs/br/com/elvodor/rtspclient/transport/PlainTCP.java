/*
 * Stand-in for the outside RTSP client library br.com.elvodor.rtspclient, which no package registry serves.
 * Own code written from this project's calls (README, "Stand-ins and peers").
 */
package br.com.elvodor.rtspclient.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** The RTSP connection over plain TCP. */
public class PlainTCP {

	private Socket socket;

	public void connect(String host, int port) throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), 10000);
		socket.setTcpNoDelay(true);
	}

	public synchronized void send(byte[] data) throws IOException {
		if (socket == null)
			throw new IOException("not connected");
		socket.getOutputStream().write(data);
		socket.getOutputStream().flush();
	}

	/** Blocks for data; -1 at the end of the stream. */
	public int receive(byte[] buffer, int offset, int length) throws IOException {
		return socket.getInputStream().read(buffer, offset, length);
	}

	public void setTimeout(int millis) throws IOException {
		socket.setSoTimeout(millis);
	}

	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}
}

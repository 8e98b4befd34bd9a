/*
 * Performs a SOCKS5 CONNECT without authentication over a channel that is already connected, with
 * an optional time limit. connectWithTimeout runs socksNegotiate on a separate thread through run,
 * which stores the outcome in connected. If that thread outlives the timeout, the channel is
 * closed so its pending I/O fails, and the result is read after joining. socksNegotiate offers
 * no-auth, checks that the proxy accepted it, and sends a connect request carrying either a
 * four-part IPv4 address or the host name as a domain. It then reads the whole variable-length
 * reply and reports progress through callback.onStatus.
 */
package com.zenlelin.rtmp;

import com.zenlelin.toolkit.util.SSLSocketChannel;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

/**
 * Establish a Socks connection.
 */
public class SocksConnector implements Runnable {

	SocketChannel channel = null;
	String host = null;
	String port = null;
	boolean connected = false;
	RtmpClient callback = null;

	protected SocksConnector() {
	}

	public void run() {
		connected = socksNegotiate(channel, host, port, callback);
	}

	/**
	 * Negotiate a Socks connection.
	 * 
	 * @param sc
	 *            socket channel
	 * @param hostname
	 *            target hostname or ip address
	 * @param portnum
	 *            target port number
	 * @return true if successfully established a Socks connection. False if
	 *         failed.
	 */

	protected static boolean socksNegotiate(SocketChannel sc,
            String hostname,
            String portnum,
			RtmpClient callback) {
		
		try {
			// An SSLSocketChannel is swapped for the channel its getChannel returns; for any other
			// channel the cast throws, the exception is swallowed, and sc stays as passed.
			SSLSocketChannel sslChannel = (SSLSocketChannel)sc;
			if (sslChannel != null) {
				sc = (SocketChannel)sslChannel.getChannel();
			}
		}catch(Exception ex) {}

		try {

			int port = Integer.parseInt(portnum);
			if (port < 0 || port > 65535) {
				callback.onStatus(null, "[info]", "connection - socks - invalid port " + port);
				return false;
			}

			byte[] hostbytes = null;
			byte[] haddr = null;

			// parse as IPv4 address
			try {
				String[] ipparts = hostname.split("\\.");
				if (ipparts != null && ipparts.length == 4) {
					haddr = new byte[ipparts.length];
					for (int i = 0; i < ipparts.length; ++i) {
						int ai = Integer.parseInt(ipparts[i]);
						if (ai < 0 || ai > 255) {
							haddr = null;
							break;
						}
						haddr[i] = (byte) ai;
					}
				}
			} catch (Exception ex) {
				haddr = null;
			}

			// use as domain
			if (haddr == null) {
				hostbytes = hostname.getBytes("US-ASCII");
				// The domain length goes out in a single byte, hence the 255-byte limit.
				if (hostbytes.length > 255) {
					callback.onStatus(null, "[info]", "connection - socks - too long domain " + hostbytes);
					return false;
				}
			}

			callback.onStatus(null, "[info]", "connection - socks - request 1");

			ByteBuffer req1ByteBuffer = ByteBuffer.wrap(new byte[] {
					5, // ver
					1, // authn declared
					0 // declared noauth
					});

			while (req1ByteBuffer.remaining() > 0) {
				int numWritten = sc.write(req1ByteBuffer);
				if (numWritten <= 0) {
					return false;
				}
			}

			callback.onStatus(null, "[info]", "connection - socks - response 1");

			// response 1
			ByteBuffer res1ByteBuffer = ByteBuffer.wrap(new byte[2]);
			while (res1ByteBuffer.remaining() > 0) {
				int numRead = sc.read(res1ByteBuffer);
				if (numRead <= 0) {
					return false;
				}
			}

			// The proxy must answer version 5 with method 0, the only method offered.
			if (res1ByteBuffer.get(0) != 5 || res1ByteBuffer.get(1) != 0) {
				callback.onStatus(null, "[info]", "connection - socks - unsupported");
				return false;
			}

			callback.onStatus(null, "[info]", "connection - socks - request 2");

			// request 2
			ByteBuffer req2ByteBuffer = null;
			if (haddr == null) {
				req2ByteBuffer = ByteBuffer
						.allocate(7 + hostbytes.length);
				req2ByteBuffer.order(ByteOrder.BIG_ENDIAN);
				byte[] reqarray = new byte[] {
						5, // ver
						1, // cmd: connect
						0, // rsv
						3 // atyp: domain
				};
				req2ByteBuffer.put(reqarray);

				req2ByteBuffer.put((byte) (hostbytes.length & 0xFF));
				req2ByteBuffer.put(hostbytes);

				req2ByteBuffer.putShort((short) (port & 0xFFFF));
			} else {
				req2ByteBuffer = ByteBuffer.allocate(10);
				req2ByteBuffer.order(ByteOrder.BIG_ENDIAN);
				byte[] reqarray = new byte[] {
						5, // ver
						1, // cmd: connect
						0, // rsv
						1 // atyp: binary IPv4
				};
				req2ByteBuffer.put(reqarray);

				req2ByteBuffer.put(haddr);

				req2ByteBuffer.putShort((short) (port & 0xFFFF));
			}
			req2ByteBuffer.flip();

			while (req2ByteBuffer.remaining() > 0) {
				int numWritten = sc.write(req2ByteBuffer);
				if (numWritten <= 0) {
					return false;
				}
			}

			callback.onStatus(null, "[info]", "connection - socks - response 2");

			// response 2
			ByteBuffer res2HdrByteBuffer = ByteBuffer.wrap(new byte[5]);
			int numRead = 0;
			while (res2HdrByteBuffer.remaining() > 0) {
				numRead = sc.read(res2HdrByteBuffer);
				if (numRead <= 0) {
					return false;
				}
			}

			if (res2HdrByteBuffer.get(0) != 5 || res2HdrByteBuffer.get(1) != 0) {
				return false;
			}

			int expectedResLen = 0;
			byte atyp= res2HdrByteBuffer.get(3);
			int blen = res2HdrByteBuffer.get(4) & 0xFF;
			// For example, an IPv4 bound address gives 4 + 4 + 2 = 10 bytes, and a 12-byte domain
			// gives 4 + 1 + 12 + 2 = 19; blen matters only when atyp is 3.
			if (atyp == 0x01 || atyp == 0x04) {
				// if IPv4 or IPv6 address
				expectedResLen = 4 + (atyp == 0x01 ? 4 : 16) + 2;
			} else if (atyp == 0x03) {
				// if domain name
				expectedResLen = 4 + 1 + blen + 2;
			}else {
				callback.onStatus(null, "[info]", "connection - socks - unknown address type");
				return false;
			}
			// ver = 1 byte, rep = 1 byte, 
			// rsv = 1 byte, atyp = 1 byte,
			// bnd.addr = expectedResLen - 6 bytes,
			// bnd.port ushort = 2 bytes

			res2HdrByteBuffer.flip();
			ByteBuffer wholeResByteBuffer = ByteBuffer
					.allocate(expectedResLen);
			// The five header bytes are copied in first so the loop reads only the remaining
			// expectedResLen minus 5 bytes; the bound address is read but not used.
			wholeResByteBuffer.put(res2HdrByteBuffer);

			while (wholeResByteBuffer.remaining() > 0) {
				numRead = sc.read(wholeResByteBuffer);
				if (numRead <= 0) {
					return false;
				}
			}

			callback.onStatus(null, "[info]", "connection - socks - succeeded");
			return true;

		} catch (Exception ex) {
			 ex.printStackTrace();
			 return false;
		}
	}

	public static boolean connectWithTimeout(SocketChannel sc,
			String hostname, 
			String portnum, 
			long timeout,
			RtmpClient callback) {
		SocksConnector connector = new SocksConnector();
		connector.channel = sc;
		connector.host = hostname;
		connector.port = portnum;
		connector.callback = callback;
		
		Thread t = new Thread(connector);
		t.start();
		try {
			t.join(timeout);
			if (t.isAlive()) {
				// timeout
				connector.channel.close(); // stop the thread is just to close the socketchannel.
				// Joining again after the close means connected is read only once the negotiating
				// thread has exited, however it ended.
				t.join();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return connector.connected;
	}
}

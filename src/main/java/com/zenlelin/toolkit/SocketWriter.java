package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.Heartbeat;
import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Sends queued audio and video packets over a non-blocking channel on its own thread. readSelector
 * watches read and write readiness. Once the queue is empty, the loop waits on writeSelector,
 * which watches reads only, so an always-writable socket does not make it spin. The 200 ms select
 * timeout makes it check the queue again.
 */
public class SocketWriter extends Thread implements Heartbeat {

	public IVHEventHandler handler = null;

	protected SocketChannel channel = null;
	protected Selector readSelector = null, writeSelector = null;
	protected boolean closing = false;
	protected Object stateLock = new Object(), queueLock = new Object();
	protected LinkedList sendQueue = new LinkedList();
	protected ByteBuffer pendingBuffer = null;

	/**
	 * Any previous connection is torn down first. A Thread can be started only once, so a second
	 * connect with a non-null channel on the same instance throws IllegalThreadStateException.
	 */
	public long connect(SocketChannel channel) {

		close();
		this.channel = channel;
		
		if (this.channel != null) {
		
			synchronized (stateLock) {

				closing = false;

			}

			start();
		
		}

		return RtmpClient.STATUS_OK;

	}

	/**
	 * The wakeups make a blocked select return so the loop can see closing. join returns at once
	 * if the thread was never started.
	 */
	public long close() {

		synchronized (stateLock) {

			closing = true;

		}

		if (readSelector != null) {

			readSelector.wakeup();

		}

		if (writeSelector != null) {

			writeSelector.wakeup();

		}

		if (channel != null) {

			try {

				channel.close();

			} catch (IOException e) {
			}

		}

		channel = null;

		try {

			join();

		} catch (InterruptedException e) {
		}

		if (readSelector != null) {

			try {

				readSelector.close();

			} catch (IOException e) {
			}

			readSelector = null;

		}

		if (writeSelector != null) {

			try {

				writeSelector.close();

			} catch (IOException e) {
			}

			writeSelector = null;
			
		}

		return RtmpClient.STATUS_OK;

	}

	/**
	 * Only packet types 0x08 and 0x09 are queued; other types are dropped but still return
	 * RESULT_OK. Each frame is a big-endian length of payload+4, a 4-byte tag, then the payload.
	 * Example: 101 data bytes leave a 100-byte payload, giving a 108-byte buffer whose length
	 * field is 104.
	 */
	public long enqueue(CVHAMF packet) {

		if ((packet.m_bType == 0x09) || (packet.m_bType == 0x08)) {

			// skip the leading byte of the payload
			packet.m_data.rewind();
			packet.m_data.get();

			byte[] mark = (packet.m_bType == 0x09) ? "mrfv".getBytes() : "mrfa".getBytes();

			ByteBuffer write = ByteBuffer.allocate(packet.m_data.remaining() + 8);

			write.clear();
			write.putInt(packet.m_data.remaining() + 4);
			write.put(mark, 0, 4);
			write.put(packet.m_data);
			write.flip();

			synchronized (queueLock) {

				sendQueue.add(write);

			}

		}

		return RtmpClient.STATUS_OK;

	}

	protected void reportEvent(String op, String code, String desc) {

		if (handler != null) {

			handler.VHEvent(op, code, desc);

		} else {

			if (op == null) {

				System.out.println(String.format("%s %s", code, desc));

			} else {

				System.out.println(String.format("connection - op: %s, code: %s, desc: %s", op, code, desc));

			}

		}

	}

	public void run() {

		Set keys = null;
		Iterator iter = null;
		boolean reading = false, writing = true;
		Selector selector = null;

		reportEvent("connection", "open", "");

		try {

			// 32 KiB send buffer.
			channel.socket().setSendBufferSize(1024 * 32);

			readSelector = Selector.open();
			writeSelector = Selector.open();

			channel.configureBlocking(false);

			channel.register(readSelector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			channel.register(writeSelector, SelectionKey.OP_READ);

		} catch (SocketException e) {

			reportEvent("init exception (socket)", e.getMessage(), e.getLocalizedMessage());

			e.printStackTrace();

			return;

		} catch (IOException e) {

			reportEvent("init exception (IO)", e.getMessage(), e.getLocalizedMessage());

			e.printStackTrace();

			return;

		}

		selector = readSelector;

		while (true) {

			try {

				// The 200 ms timeout caps how long a close request or newly queued data can go
				// unnoticed.
				selector.select(200);

				keys = selector.selectedKeys();
				iter = keys.iterator();

				while (iter.hasNext()) {

					SelectionKey key = (SelectionKey) iter.next();
					iter.remove();

					if (!key.isValid()) {

						continue;

					}

					if (key.isReadable()) {

						reading = true;

					}

					if (key.isWritable()) {

						writing = true;

					}

				}

			} catch (IOException e) {

				reportEvent("select exception", e.getMessage(), e.getLocalizedMessage());

				e.printStackTrace();

			}

			synchronized (stateLock) {

				if (closing) {

					break;

				}

			}

			if (reading) {

				reading = false;

				// Incoming bytes are read in 100-byte chunks and discarded until read returns 0. A
				// read of -1 ends the thread.
				byte[] data = new byte[100];
				int bytesRead = 0, result = 0;

				do {

					try {

						result = channel.read(ByteBuffer.wrap(data));

					} catch (IOException e) {

						reportEvent("socket read exception", e.getMessage(), e.getLocalizedMessage());

						e.printStackTrace();

						return;

					}

					if (result < 0) {

						reportEvent("socket closed", "read channel closed", "");

						return;

					}

				} while (result > 0);

			}

			if (writing) {

				writing = false;

				// While there is data to send, the loop waits on the selector that reports write
				// readiness.
				selector = readSelector;

				while (true) {

					int result = 0;

					// A partly written buffer is always finished before the next one is taken,
					// which keeps frames whole and in order. If the socket accepts nothing more,
					// the loop waits for the next select.
					if ((pendingBuffer != null) && (pendingBuffer.remaining() != 0)) {

						while (pendingBuffer.remaining() > 0) {

							try {

								result = channel.write(pendingBuffer);

							} catch (IOException e) {

								reportEvent("socket write exception", e.getMessage(), e.getLocalizedMessage());

								e.printStackTrace();
								return;

							}

							if (result <= 0) {

								break;

							}

						}

						if (pendingBuffer.remaining() > 0) {

							break;

						}

						continue;

					}

					synchronized (queueLock) {

						if (sendQueue.isEmpty()) {

							// queue drained: wait on the read-only selector and check the queue again next round
							writing = true;
							selector = writeSelector;

							break;

						} else {

							pendingBuffer = (ByteBuffer) sendQueue.removeFirst();

						}

					}

				}

			}

		}

	}

}

/*
 * Sends queued audio and video over a non-blocking socket channel, rewriting each message as a
 * record with a length prefix and a "mrfv" or "mrfa" tag, and reads and throws away anything the
 * peer sends. attach stops any earlier run and starts the thread. Other threads call queuePacket
 * to add records and wake the selectors. run waits on writeSelector while records remain and on
 * the read-only readSelector when the queue is empty, so a writable socket does not keep it
 * spinning. selectorLock guards the selectors and the stop flag, and queueLock guards sendQueue.
 */
package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHRTMPConnection;
import com.zenlelin.rtmp.PacketSink;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;

public class SocketPumpThread extends Thread implements PacketSink {
	public IVHEventHandler eventHandler = null;
	protected SocketChannel socketChannel = null;
	/**
	 * Registered for both read and write events and used while there is data to send. Both
	 * selectors are created inside run.
	 */
	protected Selector writeSelector = null;
	/**
	 * Registered for read events only and waited on while the queue is empty.
	 */
	protected Selector readSelector = null;
	protected boolean stopRequested = false;
	
	protected Object selectorLock = new Object();
	protected Object queueLock = new Object();
	
	/**
	 * Each entry holds a 4-byte length, a 4-byte tag and the payload, positioned ready to write.
	 */
	protected LinkedList sendQueue = new LinkedList(); // pending frame buffers
	/**
	 * The record now being written, used only by the pump thread. A partly sent record stays here
	 * from one round to the next.
	 */
	protected ByteBuffer pendingBuffer = null;
	
	public SocketPumpThread() {
		super();
	}
	
	public long attach(SocketChannel socketChannel) {
		// Stopping first means the channel and selectors of an earlier run are closed before the
		// new channel is stored. A null channel leaves the pump stopped.
		shutdown();
		
		this.socketChannel = socketChannel;
		if (this.socketChannel != null) {
			synchronized (selectorLock) {
				stopRequested = false;
			}
			start();
		}
		
		return CVHRTMPConnection.OK;
	}
	
	/**
	 * The steps follow a fixed order. First the flag is set and the selectors are woken so run
	 * sees the stop on its next check. Then the channel is closed, and join waits for run to exit
	 * before the selectors are closed, so run never selects on a closed selector. Exceptions in
	 * these steps are ignored.
	 */
	public long shutdown() {
		// kill thread
		synchronized (selectorLock) {
			stopRequested = true;
			if (writeSelector != null) {
				writeSelector.wakeup();
			}
			if (readSelector != null) {
				readSelector.wakeup();
			}
		}
		
		if (socketChannel != null) {
			try {
				socketChannel.close();
			} catch (IOException e) {
				;
			}
		}
		socketChannel = null;
		
		try {
			join();
		} catch (InterruptedException e1) {
			;
		}
		
		synchronized (selectorLock) {
			if (writeSelector != null) {
				try {
					writeSelector.close();
				} catch (IOException e) {
					;
				}
				writeSelector = null;
			}
			if (readSelector != null) {
				try {
					readSelector.close();
				} catch (IOException e) {
					;
				}
				readSelector = null;
			}
		}
		
		return CVHRTMPConnection.OK;
	}
	
	public long queuePacket(CVHAMF msg) {
		// Only video (9) and audio (8) are queued. Other types are dropped but still return OK.
		if (msg.m_bType == 9 || msg.m_bType == 8) { // video or audio
			msg.m_data.rewind();
			msg.m_data.get(); // skip 1 byte
			
			byte[] message_type = (msg.m_bType == 9 ? "mrfv".getBytes() : "mrfa".getBytes());
			
			// The length field counts the tag plus the payload. For example, a 101-byte video
			// message loses its first byte, leaving 100 payload bytes; the length field is then
			// 104 and the buffer 108.
			ByteBuffer pOut = ByteBuffer.allocate(msg.m_data.remaining() + 8);
			pOut.clear();
			pOut.putInt(msg.m_data.remaining() + 4);
			pOut.put(message_type, 0, 4);
			pOut.put(msg.m_data);
			pOut.flip();
			
			synchronized (queueLock) {
				// A new video record removes every queued video record that run has not taken yet,
				// so at most one video frame waits while all audio is kept. A record already in
				// pendingBuffer is not affected.
				if (msg.m_bType == 9) {
					// remove previous frames
					LinkedList removeList = new LinkedList();
					for (Iterator it = sendQueue.iterator(); it.hasNext(); ) {
						ByteBuffer pBuff = (ByteBuffer) it.next();
						// Absolute get reads the tag at bytes 4 to 7 without moving the buffer
						// position that run writes from.
						if (pBuff.get(4) == 'm' && pBuff.get(5) == 'r' && pBuff.get(6) == 'f' && pBuff.get(7) == 'v') {
							removeList.add(pBuff);
						}
					}
					sendQueue.removeAll(removeList);
				}
				sendQueue.add(pOut);
			}
	
			// Waking both selectors makes a run blocked on readSelector with an empty queue send
			// the new record at once instead of after the 200 ms timeout.
			synchronized (selectorLock) {
				if (writeSelector != null) {
					writeSelector.wakeup();
				}
				if (readSelector != null) {
					readSelector.wakeup();
				}
			}
		}
		
		return CVHRTMPConnection.OK;
	}
	
	protected void reportEvent(String op, String code, String desc) {
		if (eventHandler != null) {
			eventHandler.VHEvent(op, code, desc);
		} else {
			if (op == null) {
				System.out.println(String.format("%s %s", code, desc));
			} else {
				System.out.println(String.format("connection - op: %s, code: %s, desc: %s", op, code, desc));
			}
		}
	}
	
	@Override
	public void run() {
		reportEvent("connection", "open", "");
		
		// doWrite starts true so the first pass sends anything queued before the thread started.
		boolean doRead = false;
		boolean doWrite = true;
		
		try {
			socketChannel.socket().setSendBufferSize(32768);
		
			synchronized (selectorLock) {
				writeSelector = Selector.open();
				readSelector = Selector.open();
				// A channel must be non-blocking before it is registered with a selector, or
				// register throws.
				socketChannel.configureBlocking(false);
				socketChannel.register(writeSelector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				socketChannel.register(readSelector, SelectionKey.OP_READ);
			}
			
		} catch (SocketException e1) {
			reportEvent("init exception (socket)", e1.getMessage(), e1.getStackTrace().toString());
			e1.printStackTrace();
			return;
		} catch (IOException e2) {
			reportEvent("init exception (IO)", e2.getMessage(), e2.getStackTrace().toString());
			e2.printStackTrace();
			return;
		}
		
		Selector sel = writeSelector;
		while (true) { // main loop
			try {
				sel.select(200); // wait at most 200 ms
				
				for (Iterator i = sel.selectedKeys().iterator(); i.hasNext(); ) {
					SelectionKey key = (SelectionKey) i.next();
					i.remove();

					if (!key.isValid()) {
						continue;
					}

					if (key.isReadable()) {
						doRead = true;
					}
					
					if (key.isWritable()) {
						doWrite = true;
					}
				}
			} catch (IOException e3) {
				reportEvent("select exception", e3.getMessage(), e3.getStackTrace().toString());
				e3.printStackTrace();
			}
			
			// The stop flag is checked after each wake-up, before any socket I/O.
			synchronized (selectorLock) {
				if (stopRequested) {
					return;
				}
			}
			
			if (doRead) {
				doRead = false;
				
				// drain and discard incoming data
				byte[] dummyBuffer = new byte[100];
				int byteCount = 0;
				// Reads in 100-byte chunks until read returns 0 (nothing left). A result of -1
				// means the peer closed, which ends the thread.
				do {
					try {
						byteCount = socketChannel.read(ByteBuffer.wrap(dummyBuffer));
					} catch (IOException e) {
						reportEvent("socket read exception", e.getMessage(), e.getStackTrace().toString());
						e.printStackTrace();
						return;
					}
					
					if (byteCount < 0) {
						reportEvent("socket closed", "read channel closed", "");
						return;
					}
					
				} while (byteCount > 0);
			}
			
			if (doWrite) {
				doWrite = false;
				
				sel = writeSelector;
				while (true) {
					if (pendingBuffer == null || pendingBuffer.remaining() == 0) {
						synchronized (queueLock) {
							if (sendQueue.isEmpty()) {
								// doWrite stays true so the next pass looks at the queue again,
								// and select moves to readSelector, which returns on incoming
								// data, a wakeup or the timeout rather than on writability.
								doWrite = true; // sleep until new data
								sel = readSelector;
								break;
							} else {
								pendingBuffer = (ByteBuffer) sendQueue.removeFirst();
							}
						}
					}

					while (pendingBuffer.remaining() > 0) {
						int sent = 0;
						try {
							sent = socketChannel.write(pendingBuffer);
						} catch (IOException e) {
							reportEvent("socket write exception", e.getMessage(), e.getStackTrace().toString());
							e.printStackTrace();
							return;
						}
						
						// A result of 0 means the socket send buffer is full.
						if (sent <= 0) {
							break;
						}
					}
					
					// The unsent remainder stays in pendingBuffer while sel stays writeSelector
					// and doWrite is false, until select reports the socket writable.
					if (pendingBuffer.remaining() > 0) {
						// this socket is full, wait for next round
						break;
					}
				}
			}
		}
	}
	
}

/*
 * Streams audio and video payloads to one socket on its own thread, using a length-prefixed
 * framing. queueFrame turns a frame into a 4-byte length, a 4-byte tag ("mrfv" or "mrfa") and the
 * payload minus its first byte, then appends it to frameQueue. run drains that queue with
 * non-blocking writes and discards anything the peer sends. ioSelector is waited on while data is
 * pending; when the queue is empty the loop waits on wakeSelector, which has read interest only,
 * until queueFrame or close wakes it. attachChannel starts the thread, and close stops it and
 * joins it.
 */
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

public class SocketPumpThread extends Thread implements Heartbeat
{
	public IVHEventHandler eventHandler = null;
	
	protected SocketChannel socket = null;
	protected Selector ioSelector = null;
	protected Selector wakeSelector = null;
	protected boolean closed = false;
	protected Object selectorLock = new Object();	// guards the selectors and the closed flag
	protected Object queueLock = new Object();
	/**
	 * Holds fully built buffers waiting to be written; it is accessed only under queueLock.
	 */
	protected LinkedList<ByteBuffer> frameQueue = new LinkedList<ByteBuffer>();
	/**
	 * The buffer currently being written; it is kept across passes when a write is partial and is
	 * touched only by run.
	 */
	protected ByteBuffer pendingBuffer = null;

	public long attachChannel(SocketChannel socket)
	{
		// Tears down any previous socket and thread first.
		close();
		this.socket = socket;
		if (this.socket != null)
		{
			synchronized(selectorLock)
			{
				// Cleared before start so the new run loop does not exit on its first check.
				closed = false;
			}
			start();
		}
		return RtmpClient.STATUS_OK;
	}

	public long close() {
		synchronized(selectorLock)
		{
			// Waking both selectors makes a blocked select return, so run sees closed; the
			// selectors are closed only after join, once run has exited.
			closed = true;
			if (ioSelector != null)
				ioSelector.wakeup();
			if (wakeSelector != null)
				wakeSelector.wakeup();
		}

		if (socket != null)
		{
			try {
				socket.close();
			}
			catch (IOException e) {
			}
		}
		
		socket = null;

		try {
			join();
		}
		catch (InterruptedException e) {
		}

		synchronized(selectorLock)
		{
			if (ioSelector != null)
			{
				try {
					ioSelector.close();
				}
				catch (IOException e) {
				}
				ioSelector = null;
			}
			if (wakeSelector != null)
			{
				try {
					wakeSelector.close();
				}
				catch (IOException e) {
				}
				wakeSelector = null;
			}
		}
		
		return RtmpClient.STATUS_OK;
	}
	
	public long queueFrame(CVHAMF frame)
	{
		ByteBuffer toWrite = null;
		
		if (frame.m_bType == 9 || frame.m_bType == 8)
		{
			// Rewinding and reading one byte drops the first payload byte. The put below advances
			// the frame's own buffer to its limit.
			frame.m_data.rewind();
			// skip the first payload byte
			frame.m_data.get();

			byte[] prefix = (frame.m_bType == 9) ? "mrfv".getBytes() : "mrfa".getBytes();
			toWrite = ByteBuffer.allocate(frame.m_data.remaining()+8);
			toWrite.clear();
			// The length covers the tag plus the payload. For example, a 100-byte payload leaves
			// 99 bytes, so the field is 103 and the buffer is 107 bytes.
			toWrite.putInt(frame.m_data.remaining()+4);
			toWrite.put(prefix, 0, 4);
			toWrite.put(frame.m_data);
			
			toWrite.flip();

			synchronized(queueLock)
			{
				if (frame.m_bType == 9)
				{
					// A new video buffer replaces every queued video buffer, recognised by the tag
					// in bytes 4 to 7, so a slow socket drops stale video while audio stays
					// queued. A buffer already moved to pendingBuffer is not affected.
					LinkedList<ByteBuffer> toRemove = new LinkedList<ByteBuffer>();;
					// Filter out old redundant video packets
					for (Iterator<ByteBuffer> i=frameQueue.iterator(); i.hasNext(); )
					{
						ByteBuffer v = i.next();
						if (v.get(4) == 'm' && v.get(5) == 'r' && v.get(6) == 'f' && v.get(7) == 'v')
						{
							toRemove.add(v);
						}
					}
					frameQueue.removeAll(toRemove);
				}

				frameQueue.add(toWrite);
			}

			// Both selectors are woken because run may be waiting on either one.
			synchronized(selectorLock)
			{
				if (ioSelector != null)
					ioSelector.wakeup();
				if (wakeSelector != null)
					wakeSelector.wakeup();
			}
		}
		
		return RtmpClient.STATUS_OK;
	}

	protected void reportEvent(String op, String key, String verbose)
	{
		if (eventHandler != null)
		{
			eventHandler.VHEvent(op, key, verbose);
		}
		else
		{
			// A null op prints only the key and the description.
			if (op == null)
				System.out.println(String.format("%s %s", key, verbose));
			else 
				System.out.println(String.format("connection - op: %s, code: %s, desc: %s", op, key, verbose));
		}
	}

	public void run()
	{
		boolean readReady = false;
		// Starting true makes the first pass try to drain the queue without waiting for the
		// selector.
		boolean writeReady = true;
		
		Selector selector = null;
		reportEvent("connection", "open", "");
		
		try 
		{
			socket.socket().setSendBufferSize(32768);
			
			synchronized(selectorLock)
			{
				ioSelector = Selector.open();
				wakeSelector = Selector.open();
				
				socket.configureBlocking(false);
				// Selectors are created and registered under selectorLock, so close never sees
				// them half set up.
				socket.register(ioSelector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				socket.register(wakeSelector, SelectionKey.OP_READ);
			}
			selector = ioSelector;		// start w/ ioSelector...
		}
		catch (SocketException e)
		{
			reportEvent("init exception (socket)", e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
			return;
		}
		catch (IOException e)
		{
			reportEvent("init exception (IO)", e.getMessage(), e.getStackTrace().toString());
			e.printStackTrace();
			return;
		}
		
		while (true)
		{
			try {
				// The 200 ms timeout bounds each wait; readiness is recorded in flags that persist
				// until handled.
				selector.select(200);
				Set<SelectionKey> selectedKeys = selector.selectedKeys();
				Iterator<SelectionKey> it = selectedKeys.iterator();
				while (it.hasNext())
				{
					SelectionKey key = it.next();
					it.remove();

					if (! key.isValid()) continue;
					
					if (key.isReadable())
						readReady = true;
					if (key.isWritable())
						writeReady = true;
				}
				
			} catch (IOException e) {
				reportEvent("select exception", e.getMessage(), e.getStackTrace().toString());
				e.printStackTrace();
			}

			synchronized(selectorLock)
			{
				// closed is checked after every select, before any read or write.
				if (closed)
					break;
			}

			if (readReady)
			{
				readReady = false;
				// Incoming bytes are read in 100-byte chunks and discarded until read returns 0;
				// end-of-stream or an error ends the thread.
				byte[] dst = new byte[100];
				int nread;
				do
				{
					try {
						nread = socket.read(ByteBuffer.wrap(dst));
						if (nread < 0)
						{
							reportEvent("socket closed", "read channel closed", "");
							return;
						}
					} 
					catch (IOException e) 
					{
						reportEvent("socket read exception", e.getMessage(), e.getStackTrace().toString());
						e.printStackTrace();
						return;
					}
				} while (nread > 0);
				
			}
			if (writeReady)
			{
				writeReady = false;
				
				// While writing, the loop waits on ioSelector so that a partial write resumes on
				// OP_WRITE.
				selector = ioSelector;
				while (true)
				{
					if (pendingBuffer == null || pendingBuffer.remaining() == 0)
					{
						synchronized(queueLock)
						{
							// With the queue empty, waiting on ioSelector would return at once
							// because the socket stays writable. wakeSelector fires only on
							// incoming data, a wakeup or the timeout, and writeReady stays true so
							// the queue is checked each pass.
							if (frameQueue.isEmpty())
							{
								writeReady = true;
								selector = wakeSelector;
								break;
							}
							
							pendingBuffer = frameQueue.removeFirst();
						}
					}

					int wlen = -1;
					while (pendingBuffer.remaining() > 0) {
						wlen = 0;
						try {
							wlen = socket.write(pendingBuffer);
						} catch (IOException e) {
							reportEvent("socket write exception", e.getMessage(), e.getStackTrace().toString());
							e.printStackTrace();
							return;
						} 
						// A write of 0 means the socket buffer is full; the rest stays in
						// pendingBuffer for the next writable pass.
						if (wlen <= 0)
							break;
					}

					if (wlen <= 0)
						break;
				}
			}
		}
	}
}

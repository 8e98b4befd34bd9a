package com.zenlelin.toolkit;

import java.nio.ByteBuffer;
import java.util.LinkedList;

import javax.sound.sampled.TargetDataLine;

/**
 * Reads a TargetDataLine in fixed-size chunks on its own thread and passes full chunks to
 * readAudio through a queue; consumed buffers are reused.
 */
public class AudioCaptureThread extends Thread {
	protected TargetDataLine line = null;
	protected int bufferSize = 0;
	
	protected boolean stopped = false;
	protected Object lock = new Object();
	
	protected LinkedList filledBuffers = new LinkedList();
	protected LinkedList freeBuffers = new LinkedList();
	
    protected void finalize() throws Throwable {
    	stopCapture();
    	super.finalize();
    }

	public void startCapture(TargetDataLine l, int size) {
		line = l;
		bufferSize = size;
		stopped = false;
		start();
	}
	
	/**
	 * Sets the flag first, then stops and closes the line so a blocked read returns, then waits
	 * for the thread to end.
	 */
	public void stopCapture() {
		synchronized(lock) {
			stopped = true;
		}			
	
		if (line != null) {
	    	line.stop();
	    	line.close();	
		}
		
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void run() {
		ByteBuffer obj = ByteBuffer.allocate(bufferSize);
		byte[] buffer = obj.array();
		int offset = 0;
		obj.clear();
		
		boolean warningIssued = false;
		
		while(true) {
			int available = line.available();
			if (available >= line.getBufferSize()) {
				System.out.println("JScrCap: warning! very slow sound processing!");
			}
			
			int read = line.read(buffer, offset, bufferSize - offset);
			offset += read;
			
			synchronized(lock) {
				if (stopped) {
					lock.notify();
					break;
				}
				
				// Only full chunks are queued; after a partial read the same buffer keeps filling.
				if (offset == bufferSize) {
					obj.position(0); obj.limit(bufferSize);
					filledBuffers.add(obj);
					
					// More than 32 queued chunks means the reader is falling behind. Each crossing
					// of that threshold is logged once.
					if (filledBuffers.size() > 32) {
						if (!warningIssued) {
							System.out.println("JScrCap: warning! long sound buffer!");
						}
						warningIssued = true;
					} else {
						if (warningIssued) {
							System.out.println("JScrCap: normal sound buffer");
						}
						warningIssued = false;
					}
					
					if (freeBuffers.size() > 0) {
						obj = (ByteBuffer) freeBuffers.remove();
					} else {
						obj = ByteBuffer.allocate(bufferSize);
					}
					
					buffer = obj.array();
					obj.clear();
					offset = 0;
					
					lock.notify();
				}
			}
		}
	}
	
	public int readAudio(byte[] data, int offset, int len) {
		int rsize = 0;

		// Blocks until len bytes are copied or capture stops. Returns the bytes copied, which can
		// be fewer than len after a stop.
		while(rsize < len) {
			synchronized(lock) {
				if (stopped) {
					break;
				}

				ByteBuffer obj = null;
				if (filledBuffers.size() > 0) {
					obj = (ByteBuffer) filledBuffers.remove();
				}
				
				if (obj != null) {
					if (obj.remaining() > 0) {
						int rest = len - rsize;
						if (rest > obj.remaining()) {
							rest = obj.remaining();
						}
						
						obj.get(data, offset + rsize, rest);
						rsize += rest;
					}
					
					if (obj.remaining() > 0) {
						// A partly read chunk goes back to the head, so its remainder is returned
						// next.
						filledBuffers.addFirst(obj);
					} else {
						freeBuffers.add(obj);
					}
				} else {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		}

		return rsize;
	}
}

/*
 * Captures audio from a TargetDataLine on a background thread and hands it to a reader in
 * fixed-size chunks. open stores the line and chunk size and starts the thread. run fills one
 * ByteBuffer at a time and, once it is full, appends it to filledBuffers, taking the next buffer
 * from freeBuffers when one is there. read drains filledBuffers into the caller's array, returns
 * emptied buffers to freeBuffers, and waits on lock while nothing is queued. Both lists and the
 * stopped flag are guarded by lock; shutdown sets stopped, stops and closes the line, then joins
 * the thread.
 */
package com.zenlelin.toolkit;

import java.nio.ByteBuffer;
import java.util.LinkedList;

import javax.sound.sampled.TargetDataLine;

public class AudioCaptureThread extends Thread {
    protected javax.sound.sampled.TargetDataLine line = null;
    protected int bufferSize = 0;
    protected boolean stopped = false;
    protected Object lock = new Object();
    /**
     * Queue of full chunks, oldest first; read may push a partly consumed buffer back to the
     * front, so the byte order is kept.
     */
    protected LinkedList filledBuffers = new LinkedList();
    protected LinkedList freeBuffers = new LinkedList();

    @Override
    protected void finalize() throws Throwable {
        shutdown();
        super.finalize();
    }

    /**
     * Can be called only once per object, because a Thread cannot be started twice.
     */
    public void open(javax.sound.sampled.TargetDataLine line, int bufferSize) {
        this.line = line;
        this.bufferSize = bufferSize;
        this.stopped = false;
        this.start();
    }
    
    /**
     * Closing the line lets a pending line.read return, so the capture loop reaches its stopped
     * check; join then waits for run to finish.
     */
    public void shutdown() {
        synchronized (lock) {
            stopped = true;
        }
        if (line != null) {
            line.stop();
            line.close();
        }
        try {
            this.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public void run() {
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        buffer.clear();
        int pos = 0;
        boolean bufferWarning = false;
        
        while (true) {
            // When the line's own buffer is full, this consumer is falling behind the capture
            // device.
            if (line.available() >= line.getBufferSize())
                System.out.println("JScrCap: warning! very slow sound processing!");
            // line.read may return fewer bytes than asked for, so pos accumulates; for example,
            // with bufferSize 4096, reads of 1000 and then 3096 bytes give pos 4096, and only then
            // is the chunk queued.
            pos += line.read(buffer.array(), pos, bufferSize - pos);
            synchronized (lock) {
                // Checked under lock, so a stop request is seen here; the partly filled buffer is
                // dropped, and notify wakes a waiting reader so it can return.
                if (stopped) {
                    lock.notify();
                    break;
                }
                if (pos == bufferSize) {
                    buffer.position(0);
                    buffer.limit(bufferSize);
                    filledBuffers.add(buffer);
                    // Prints a warning once when more than 32 chunks are waiting, and one recovery
                    // message when the queue drops back; bufferWarning keeps these from repeating
                    // on every chunk.
                    if (filledBuffers.size() > 32) {
                        if (!bufferWarning)
                            System.out.println("JScrCap: warning! long sound buffer!");
                        bufferWarning = true;
                    } else {
                        if (bufferWarning)
                            System.out.println("JScrCap: normal sound buffer");
                        bufferWarning = false;
                    }
                    buffer = (freeBuffers.size() > 0) ? (ByteBuffer) freeBuffers.remove() : ByteBuffer.allocate(bufferSize);
                    buffer.clear();
                    pos = 0;
                    lock.notify();
                }
            }
        }
    }

    /**
     * Blocks until length bytes are copied into data starting at offset; returns fewer than length
     * only if stopped is set or the wait is interrupted.
     */
    public int read(byte[] data, int offset, int length) {
        int n = 0;
        ByteBuffer fb;
        
        while (n < length) {
            synchronized (lock) {
                if (stopped) break;
                fb = (filledBuffers.size() > 0) ? (ByteBuffer) filledBuffers.remove() : null;
                if (null != fb) {
                    if (fb.remaining() > 0) {
                        int n2 = Math.min(length - n, fb.remaining());
                        fb.get(data, offset + n, n2);
                        n += n2;
                    }
                    // A buffer with bytes left goes back to the head, so the next call continues
                    // from its current position.
                    if (fb.remaining() > 0)
                        filledBuffers.addFirst(fb);
                    else
                        freeBuffers.add(fb);
                } else {
                    try {
                        lock.wait();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        return n;
                    }
                }
            }
        }
        
        return n;
    }
}

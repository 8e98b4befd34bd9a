/*
 * A SocketChannel that runs TLS over another SocketChannel through an SSLEngine. read unwraps
 * ciphertext from inNetBuffers into plaintext in appBuffers, then copies it into the caller's
 * buffer. write wraps the caller's bytes into outNetBuffers and flushes them to the wrapped
 * channel. While ioState is not 0, read and write only call advanceHandshake and return 0, so
 * callers keep calling until the handshake finishes. Connection, options and blocking mode pass
 * through to the wrapped channel. Each buffer is a one-element array so ensureSpace can swap in a
 * larger buffer.
 */
package com.zenlelin.toolkit.util;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public class SSLSocketChannel extends SocketChannel {

    /* the channel we are communicating over */
    private final SocketChannel underlyingChannel;

    /* the ssl engine we are using */
    private final SSLEngine engine;

    /* The ssl session we are using */
    private final SSLSession session;

    /*
     * the engine's current handshake status, null until handshaking has
     * begun
     */
    private SSLEngineResult.HandshakeStatus handshakeStatus;

    /* the current state of the I/O processing */
    private int ioState = -1;

    /* whether the ssl engine has been closed yet.. */
    private boolean shutdownRequested;

    /* our requested buffer sizes */
    private final int applicationBufferSize;
    /**
     * appBuffers[0] is kept in read state: position to limit is plaintext not yet handed to a
     * caller.
     */
    private final ByteBuffer[] appBuffers;
    private final int packetBufferSize;
    /**
     * inNetBuffers[0] is kept in fill state: it holds ciphertext read from the network but not yet
     * unwrapped.
     */
    private final ByteBuffer[] inNetBuffers;
    /**
     * outNetBuffers[0] is kept in read state: it holds wrapped bytes not yet written to the
     * wrapped channel.
     */
    private final ByteBuffer[] outNetBuffers;

    /* our 0 byte buffer used to flush handshaking */
    private final ByteBuffer emptyBuffer;

    public SSLSocketChannel(final SocketChannel socketChannel,
            final SSLEngine sslEngine) {
        super(socketChannel.provider());
        underlyingChannel = socketChannel;
        engine = sslEngine;

        session = engine.getSession();

        applicationBufferSize = session.getApplicationBufferSize();
        appBuffers = new ByteBuffer[1];
        appBuffers[0] = ByteBuffer.allocate(applicationBufferSize);

        packetBufferSize = session.getPacketBufferSize();
        inNetBuffers = new ByteBuffer[1];
        inNetBuffers[0] = ByteBuffer.allocate(packetBufferSize);

        outNetBuffers = new ByteBuffer[1];
        outNetBuffers[0] = ByteBuffer.allocate(packetBufferSize);

        emptyBuffer = ByteBuffer.allocate(0);

        // Limit 0 makes both read-state buffers start out empty.
        appBuffers[0].limit(0);
        outNetBuffers[0].limit(0);
    }

    @Override
    public Socket socket () {
        return underlyingChannel.socket();
    }

    @Override
    public boolean isConnected () {
        return underlyingChannel.isConnected();
    }

    @Override
    public boolean isConnectionPending () {
        return underlyingChannel.isConnectionPending();
    }

    @Override
    public boolean connect (SocketAddress remote) throws IOException {
        return underlyingChannel.connect(remote);
    }

    @Override
    public boolean finishConnect () throws IOException {
        return underlyingChannel.finishConnect();
    }

    @Override
    public synchronized int read (final ByteBuffer dest) throws IOException {
        if (underlyingChannel.socket().isInputShutdown()) {
            throw new ClosedChannelException();
        }

        // ioState starts at -1, so the first read or write begins the handshake and returns 0.
        if (ioState != 0) {
            advanceHandshake(SelectionKey.OP_READ);
            return 0;
        }

        if (shutdownRequested) {
            shutdown();
            return 0;
        }

        // readNet closes inbound on end of stream, so later calls return -1 here once buffered
        // plaintext is drained.
        if (engine.isInboundDone()) {
            return appBuffers[0].hasRemaining() ? drainAppBuffer(dest) : -1;
        }

        // Read as much data as we can unwrap from the engine
        long n = readNet(inNetBuffers[0]);
        // End of stream with no ciphertext left: any remaining plaintext is returned first, then
        // -1.
        if ((n < 0) && (inNetBuffers[0].position() == 0)) {
            return appBuffers[0].hasRemaining() ? drainAppBuffer(dest) : -1;
        }

        while (ensureSpace(appBuffers, applicationBufferSize)) {
            SSLEngineResult res;

            // unwrap needs the buffer in read state; compact in the finally returns it to fill
            // state, keeping any partial record at the front.
            inNetBuffers[0].flip();
            try {
                res = engine.unwrap(inNetBuffers[0], appBuffers[0]);
            } finally {
                inNetBuffers[0].compact();
                // leave buffer in fill state
                appBuffers[0].flip();
            }

            SSLEngineResult.Status status = res.getStatus();
            if ((status == SSLEngineResult.Status.OK)
                    || (status == SSLEngineResult.Status.BUFFER_UNDERFLOW)) {
                if (res.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    runDelegatedTasks();
                }

                // Stops when all ciphertext has been used or a partial record needs more bytes.
                // The leftover bytes wait for the next network read.
                if (inNetBuffers[0].position() == 0
                        || (status == SSLEngineResult.Status.BUFFER_UNDERFLOW)) {
                    break;
                }
            } else {
                // CLOSED and BUFFER_OVERFLOW both end in IOException; CLOSED also sends the close
                // message first, once the plaintext still buffered has been read.
                if (status == SSLEngineResult.Status.CLOSED) {
                    if (appBuffers[0].hasRemaining()) {
                        break;
                    }
                    shutdown();
                }
                throw new IOException("Read error '" + res.getStatus() + '\'');
            }
        }

        // now cast as much as we can into the callers buffer
        // Plaintext beyond dest's space stays in appBuffers for the next call.
        return drainAppBuffer(dest);
    }

    /**
     * Fills the buffers from offset onward. It returns -1 only when the first read reports end of
     * stream; a later 0 or -1 ends the loop and keeps the count so far.
     */
    @Override
    public long read (final ByteBuffer[] dest, final int offset,
            final int count) throws IOException {
        long readCount = 0;

        for (int i = offset; i < offset + count; i++) {
            if (dest[i].hasRemaining()) {
                int n = read(dest[i]);
                if (n <= 0) {
                    if ((n < 0) && (readCount == 0)) {
                        readCount = -1;
                    }

                    break;
                }

                readCount += n;

                if (!dest[i].hasRemaining()) {
                    break;
                }
            }
        }

        return readCount;
    }

    @Override
    public synchronized int write (final ByteBuffer src) throws IOException {
        if (underlyingChannel.socket().isOutputShutdown()) {
            throw new ClosedChannelException();
        }

        if (ioState != 0) {
            advanceHandshake(SelectionKey.OP_WRITE);
            return 0;
        }

        if (shutdownRequested) {
            shutdown();
            return 0;
        }

        // calculate final bytes to wrap for this packet
        int toWrite = src.remaining();

        int written = 0;
        // Wraps repeatedly until every byte of src has been consumed; each wrap adds at most one
        // TLS record to outNetBuffers[0].
        while (ensureSpace(outNetBuffers, packetBufferSize)) {
            // write what we can
            SSLEngineResult res;
            try {
                res = engine.wrap(src, outNetBuffers[0]);
            } finally {
                outNetBuffers[0].flip();
            }

            written += res.bytesConsumed();

            SSLEngineResult.Status status = res.getStatus();
            if (status == SSLEngineResult.Status.OK) {
                if (res.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    runDelegatedTasks();
                }

                if (written >= toWrite) {
                    break;
                }
            } else {
                if (status == SSLEngineResult.Status.CLOSED) {
                    shutdown();
                }
                throw new IOException("Write error '" + res.getStatus() + '\'');
            }
        }

        // One write to the wrapped channel. In non-blocking mode unsent bytes stay in
        // outNetBuffers[0], and the next ensureSpace compacts them ahead of new records.
        flushOutNet();
        return written;
    }

    /**
     * Stops at the first buffer not fully consumed, and returns the count so far when a write
     * returns 0.
     */
    @Override
    public long write (final ByteBuffer[] src, final int offset, final int count)
            throws IOException {
        long written = 0;

        for (int i = offset; i < offset + count; i++) {
            if (src[i].hasRemaining()) {
                int n = write(src[i]);
                if (n <= 0) {
                    return written;
                }

                written += n;

                if (src[i].hasRemaining()) {
                    break;
                }
            }
        }

        return written;
    }

    public Channel getChannel () {
        return underlyingChannel;
    }

    // Socket options, binding, half-close and addresses are those of the wrapped channel.
    @Override
    public SocketChannel bind (SocketAddress local) throws IOException {
        underlyingChannel.bind(local);
        return this;
    }

    @Override
    public <T> SocketChannel setOption (SocketOption<T> name, T value) throws IOException {
        underlyingChannel.setOption(name, value);
        return this;
    }

    @Override
    public <T> T getOption (SocketOption<T> name) throws IOException {
        return underlyingChannel.getOption(name);
    }

    @Override
    public Set<SocketOption<?>> supportedOptions () {
        return underlyingChannel.supportedOptions();
    }

    @Override
    public SocketChannel shutdownInput () throws IOException {
        underlyingChannel.shutdownInput();
        return this;
    }

    @Override
    public SocketChannel shutdownOutput () throws IOException {
        underlyingChannel.shutdownOutput();
        return this;
    }

    @Override
    public SocketAddress getRemoteAddress () throws IOException {
        return underlyingChannel.getRemoteAddress();
    }

    @Override
    public SocketAddress getLocalAddress () throws IOException {
        return underlyingChannel.getLocalAddress();
    }

    /**
     * ops names the I/O the caller is ready for (OP_READ, OP_WRITE or both). Returns the new
     * ioState: 0 once the engine reports FINISHED, otherwise the operation the handshake is
     * waiting for.
     */
    public synchronized int advanceHandshake (int ops) throws IOException {
        if (ioState != 0) {
            if (handshakeStatus == null) {
                // ready to begin handshaking
                engine.beginHandshake();
                handshakeStatus = engine.getHandshakeStatus();
            }

            // Pending handshake bytes go out first when writing is allowed. ops is then cleared,
            // so the steps below only work on buffered data and do no network I/O in this call.
            if (outNetBuffers[0].hasRemaining()) {
                if ((ops & SelectionKey.OP_WRITE) != 0) {
                    writeNet(outNetBuffers[0]);

                    if (outNetBuffers[0].hasRemaining()) {
                        ioState = SelectionKey.OP_WRITE;
                    } else {
                        ioState = SelectionKey.OP_READ;
                    }

                    ops = 0;
                } else {
                    ioState = SelectionKey.OP_WRITE;
                }
            } else {
                ioState = SelectionKey.OP_READ;
            }

            // Example: with NEED_WRAP and ops holding OP_WRITE, wrapHandshake writes a record. If
            // some bytes stay unsent it returns OP_WRITE, which becomes ioState, and the loop
            // stops.
            while (ioState != 0) {
                if (handshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED) {
                    ioState = 0;
                    break;
                }

                if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    handshakeStatus = runDelegatedTasks();
                } else if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                    ops = unwrapHandshake(ops);
                    if (ops != 0) {
                        ioState = ops;
                        break;
                    }
                } else if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    ops = wrapHandshake(ops);
                    if (ops != 0) {
                        ioState = ops;
                        break;
                    }
                } else {
                    throw new IllegalStateException("Unexpected handshake status '"
                            + handshakeStatus + '\'');
                }
            }
        }

        return ioState;
    }

    /**
     * Returns true only when the close message is fully written and the engine does not need
     * another wrap. Setting shutdownRequested makes later read and write calls come back here.
     */
    public synchronized boolean shutdown () throws IOException {
        shutdownRequested = true;

        if (!engine.isOutboundDone()) {
            engine.closeOutbound();
        }

        SSLEngineResult res = null;
        if (ensureSpace(outNetBuffers, packetBufferSize)) {
            res = engine.wrap(emptyBuffer, outNetBuffers[0]);
            // After closeOutbound, wrapping an empty buffer must report CLOSED; any other status
            // is treated as an error.
            if (res.getStatus() != SSLEngineResult.Status.CLOSED) {
                throw new SSLException("Unexpected shutdown status '"
                        + res.getStatus() + '\'');
            }
            outNetBuffers[0].flip();
        }

        writeNet(outNetBuffers[0]);
        if (!outNetBuffers[0].hasRemaining() && (res != null)
                && (res.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_WRAP)) {
            return true;
        }

        return false;
    }

    public synchronized void flushOutNet () throws IOException {
        writeNet(outNetBuffers[0]);
    }

    @Override
    public String toString () {
        return "SSLSocketChannel[" + socket().toString() + "]";
    }

    /**
     * Errors from shutdown are swallowed so the wrapped channel is still closed; notifyAll wakes
     * any threads waiting on this object's monitor.
     */
    @Override
    protected synchronized void implCloseSelectableChannel () throws IOException {
        try {
            shutdown();
        } catch (Exception ex) {
            // ignore exception
        }

        underlyingChannel.close();
        notifyAll();
    }

    @Override
    protected void implConfigureBlocking (final boolean block)
            throws IOException {
        underlyingChannel.configureBlocking(block);
    }

    /**
     * Handles reading and unwrapping the bytes incoming from our peer for
     * handshaking.
     */
    private synchronized int unwrapHandshake (final int ops) throws IOException {
        if ((ops & SelectionKey.OP_READ) != 0) {
            readNet(inNetBuffers[0]);
        }

        do {
            ensureSpace(appBuffers, applicationBufferSize);

            inNetBuffers[0].flip();
            SSLEngineResult res;
            try {
                res = engine.unwrap(inNetBuffers[0], appBuffers[0]);
            } finally {
                inNetBuffers[0].compact();
                appBuffers[0].flip();
            }
            handshakeStatus = res.getHandshakeStatus();

            SSLEngineResult.Status status = res.getStatus();
            if (status != SSLEngineResult.Status.OK) {
                if (status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                    return SelectionKey.OP_READ;
                }

                throw new IOException("Handshake failed '" + status + '\'');
            }

            if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                handshakeStatus = runDelegatedTasks();
            }
        } while (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP);

        return 0;
    }

    /**
     * Wraps handshake data and writes it to the underlying channel if writing
     * was requested.
     */
    private synchronized int wrapHandshake (final int ops) throws IOException {
        if (ensureSpace(outNetBuffers, packetBufferSize)) {
            SSLEngineResult res;

            try {
                res = engine.wrap(emptyBuffer, outNetBuffers[0]);
            } finally {
                outNetBuffers[0].flip();
            }

            handshakeStatus = res.getHandshakeStatus();

            SSLEngineResult.Status status = res.getStatus();
            if (status != SSLEngineResult.Status.OK) {
                throw new IOException("Handshake failed '" + status + '\'');
            }

            if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                handshakeStatus = runDelegatedTasks();
            }
        }

        if ((ops & SelectionKey.OP_WRITE) != 0) {
            writeNet(outNetBuffers[0]);
        }

        return outNetBuffers[0].hasRemaining() ? SelectionKey.OP_WRITE : 0;
    }

    /**
     * Reads from our underlying channel into the given byte buffer. If any
     * exceptions occur from the underlying channel, ensures that the inbound
     * channel of the SSLEngine is closed so that we don't receive a
     * SSLException about the peer closing us down without a close notify
     */
    private synchronized long readNet (final ByteBuffer buffer)
            throws IOException {
        try {
            final long ret = underlyingChannel.read(buffer);
            // End of stream closes the engine's inbound side, which is what makes read report -1
            // later.
            if (ret < 0) {
                engine.closeInbound();
            }
            return ret;
        } catch (final IOException ex) {
            engine.closeInbound();
            throw ex;
        }
    }

    /**
     * Drains the out-bound byte-buffer to the underlying SocketChannel,
     * closing down the outbound channel of our SSLEngine instance if any
     * exception occurs.
     */
    private synchronized long writeNet (final ByteBuffer buffer)
            throws IOException {
        try {
            if (buffer.hasRemaining()) {
                return underlyingChannel.write(buffer);
            }
        } catch (IOException ex) {
            engine.closeOutbound();
            // A failed write puts the channel into shutdown, so later read and write calls only
            // retry the close.
            shutdownRequested = true;
            throw ex;
        }

        return 0;
    }

    /**
     * Copies plaintext left in appBuffers[0] (read state) into dest.
     */
    private int drainAppBuffer (final ByteBuffer dest) {
        // Copies only what dest can take, e.g. 10 buffered bytes and 4 free in dest copies 4 and
        // leaves 6 for the next call.
        int n = Math.min(appBuffers[0].remaining(), dest.remaining());
        for (int i = 0; i < n; i++) {
            dest.put(appBuffers[0].get());
        }
        return n;
    }

    /**
     * Processes all delegated tasks within the SSL Engine and returns the new
     * handshake status.
     */
    private SSLEngineResult.HandshakeStatus runDelegatedTasks () {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            // Delegated tasks run one by one on the calling thread, so read, write or the
            // handshake can block here.
            task.run();
        }

        return engine.getHandshakeStatus();
    }

    // ensure the given byte buffer has remaining bytes and expands if
    // necessary.
    // if returns false, no space is available and can't be expanded
    private boolean ensureSpace (final ByteBuffer[] buffers,
            final int required) {
        boolean toReturn = true;
        ByteBuffer buffer = buffers[0];

        buffer.compact();
        if (buffer.remaining() < required) {
            int pos = buffer.position();
            int newCapacity = pos + required;

            if (newCapacity <= (2 * required)) {
                buffer = ByteBuffer.allocate((newCapacity));
                if (pos > 0) {
                    buffers[0].flip();
                    buffer.put(buffers[0]);
                    buffers[0] = buffer;
                }
            } else {
                buffer.flip();
                buffer = null;
            }
        }

        if (buffer == null) {
            toReturn = false;
        }

        return toReturn;
    }
}

/*
 * Client side of a named remote shared object carried over an RtmpClient connection. connect
 * builds a header (name, version, flags) followed by a single use message, wraps it in a CVHAMF
 * packet and queues it on the connection. Incoming shared-object payloads go to dispatchMessage,
 * which walks a run of typed, length-prefixed events. These events update the state field, mirror
 * named values into the data map and notify each registered InvokeListener. Only the listener list
 * is guarded by lock; callbacks run on a snapshot array, outside the lock.
 */
package com.zenlelin.rtmp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * This class implements "Client-side" SO. Partial implementation for now 
 *
 */
public class RemoteSharedObject {
    protected String name = "";
    protected int version = 0;
    /**
     * Controls flag byte 3 of the header written by writeHeader: 0x02 when persistent, 0
     * otherwise.
     */
    protected boolean persistent = true;

    protected RtmpClient connection = null;
    // 0 = idle, 2 = connect pending, 1 = connected, -1 = error
    protected int state = 0;

    /**
     * Current values keyed by item name, holding CVHAMFData entries; change events add or replace
     * entries, and a null-typed item deletes its key.
     */
    protected TreeMap data = new TreeMap();

    protected ArrayList queue = new ArrayList();

    protected ArrayList listeners = new ArrayList();
    /**
     * Guards only the listeners list; state and data are read and written without it.
     */
    protected Object lock = new Object();

    public RemoteSharedObject(RtmpClient connection, String name)
    {
        this.connection = connection;
        this.name = name;
    }

    public void connect() {
        // Runs only from idle (0) or error (-1), so calls made while pending or connected are
        // ignored and a failed attempt can be retried.
        if (!(state > 0)) {
            state = 2;

            try {
                // send shared object "connect" packet
                ByteArrayOutputStream ms = new ByteArrayOutputStream();
                writeHeader(ms);
                // With no parameters, writeMessage emits the type byte and four zero length bytes.
                writeMessage(ms, SharedObjectCode.client_server_use.getValue(), null);

                CVHAMF p = new CVHAMF((int) 0x03, (long) 0, (short) 19, 0L);
                p.m_data = ByteBuffer.wrap(ms.toByteArray());
                connection.queuePacket(p);
                state = 2;
            } catch (UnsupportedEncodingException e) {
                state = -1;
                e.printStackTrace();
            }
            catch (IOException ex) {
                state = -1;
                ex.printStackTrace();
            }
        }
    }

    /**
     * Each event is one type byte, a 4-byte big-endian body size, then the body; for example, type
     * byte T then 00 00 00 0A is followed by 10 body bytes. Parsing stops at fewer than 5
     * remaining bytes or at a truncated body.
     */
    public void dispatchMessage(int streamId, long timestamp, ByteBuffer dataBuf) {
        while (dataBuf.remaining() >= 5) {
            byte type = dataBuf.get();
            long size = 
				((dataBuf.get() & 0xFF) << 24) |
				((dataBuf.get() & 0xFF) << 16) |
				((dataBuf.get() & 0xFF) << 8) |
				((dataBuf.get() & 0xFF) << 0);
		
            if (dataBuf.remaining() < size)
                break;

            // parse message
            if (type == SharedObjectCode.server_client_usesuccess.getValue()) {
				// TODO: what does is it mean?
				state = 1;
				
            } else if (type == SharedObjectCode.server_client_status.getValue()) {
                // TODO: what does is it mean?

                state = -1;	// stop remote object due to error
				
            } else if (type == SharedObjectCode.server_client_clear.getValue()) {
                // notify listeners
                Object[] iter = this.getListeners();
                for (int i = 0; i < iter.length; ++i) {
                    InvokeListener lstnr = (InvokeListener) iter[i];
                    // On clear, listeners get onResult with null before the local data is emptied.
                    lstnr.onResult(this, null);
                }

				// Reset data
				data.clear();
				
            } else if (type == SharedObjectCode.server_client_change.getValue()) {

				// Positions in dataBuf are used directly as indexes into its backing array. The
				// temporary view is limited to this event's body, so loadData cannot read into the
				// next event and dataBuf's own position is left alone.
				int oldPos = dataBuf.position();

				// make temp message buffer
                ByteBuffer tmp = ByteBuffer.wrap(dataBuf.array());
                tmp.limit(oldPos + (int) size);
                tmp.position(oldPos);

                // read message
                CVHAMFInvoke obj = new CVHAMFInvoke();
                obj.loadData(tmp, true);

				// convert items to named-items
				TreeMap changedItems = new TreeMap();
				for (int i = 0; i < obj.m_array.size(); ++i) {
					CVHAMFData item = obj.m_array.get(i);
					// If several items share a name, the last one wins in the map passed to
					// listeners.
					changedItems.put(item.m_csName, item);
				}
				
                // notify listeners
                Object[] iter = this.getListeners();
                for (int i = 0; i < iter.length; ++i) {
                    InvokeListener lstnr = (InvokeListener) iter[i];
                    // Listeners are notified before data is updated, so at this point data still
                    // holds the previous values.
                    lstnr.onResult(this, changedItems);
                }
				
				for (int i = 0; i < obj.m_array.size(); ++i) {
					CVHAMFData item = obj.m_array.get(i);
					// A null-typed item deletes the key, and any other item stores or replaces it.
					if (item.m_eType == AmfType.ValNull)
						data.remove(item.m_csName);
					else
						data.put(item.m_csName, item);
				}

            } else if (type == SharedObjectCode.server_client_success.getValue()) {
                // TODO: what does it mean?
            } else if (type == SharedObjectCode.sendmessage.getValue()) {
                // remote invoke Method()

				// make temp message buffer
				int oldPos = dataBuf.position();
                ByteBuffer tmp = ByteBuffer.wrap(dataBuf.array());
                tmp.limit(oldPos + (int) size);
                tmp.position(oldPos);

				// read message
                CVHAMFInvoke obj = new CVHAMFInvoke();
                obj.loadData(tmp, false);

                // notify listeners
                Object[] iter = this.getListeners();
                for (int i = 0; i < iter.length; ++i) {
                    InvokeListener lstnr = (InvokeListener) iter[i];
                    lstnr.onInvoke(this, obj);
                }
            }
			
			// The declared size is skipped for every event, handled or not, so unknown types do
			// not break the walk.
			dataBuf.position(dataBuf.position() + (int) size);
        }
    }

    /**
     * Layout: 2-byte big-endian name length, the ASCII name, 4 zero version bytes, then 8 flag
     * bytes. Name "chat" starts 00 04 'c' 'h' 'a' 't'.
     */
    protected void writeHeader(ByteArrayOutputStream stream) throws IOException {
        // name
        stream.write((name.length() >> 8) & 0xff);
        stream.write((name.length()) & 0xff);
        stream.write(name.getBytes("US-ASCII"));

        // version
        stream.write(new byte[4]);

        // flags
        byte[] buf = new byte[8];
        buf[3] = (byte) (persistent ? 0x02 : 0x00);
        stream.write(buf);
    }

    /**
     * Writes the type byte, then a 4-byte big-endian length and the bytes from params' position to
     * its limit; params' position is not advanced.
     */
    protected void writeMessage(ByteArrayOutputStream stream, int msg, ByteBuffer params) throws IOException {
        stream.write(msg);
        if (params != null) {
            stream.write((params.remaining() >> 24) & 0xff);
            stream.write((params.remaining() >> 16) & 0xff);
            stream.write((params.remaining() >> 8) & 0xff);
            stream.write((params.remaining()) & 0xff);
            stream.write(params.array(), params.arrayOffset() + params.position(), params.remaining());
        }else {
            stream.write(new byte[4]);
        }
    }

    public void addListener(InvokeListener listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while other threads add
     * listeners.
     */
    public Object[] getListeners() {
        Object[] iter;
        synchronized (lock) {
            iter = listeners.toArray();
        }

        return iter;
    }

}

/*
 * Client-side state of a named shared object reached through an RtmpClient. connect queues a use
 * request, and processMessages applies the server's event stream to the connection state and the
 * local data map. Each event is a code byte, a 4-byte big-endian length and a payload. Change
 * events update data by name, and clear, change and sendmessage events are passed to InvokeHandler
 * listeners. Listeners are registered under listenerLock but called on a snapshot, so a callback
 * can add listeners without blocking.
 */
package com.zenlelin.rtmp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.TreeMap;

public class SharedObject
{
	protected String uri = "";
	protected int flags = 0;
	protected boolean persistent = true;
	protected RtmpClient connection = null;
	protected int state = 0; //0:Null; 1:Connected; 2:Pending_Connected; -1:Failed
	/**
	 * Current values keyed by name. Change events put entries and remove those whose new type is
	 * null.
	 */
	protected TreeMap data = new TreeMap();
	protected ArrayList pending = new ArrayList();
	protected ArrayList listeners = new ArrayList();
	protected Object listenerLock = new Object();

	public SharedObject(RtmpClient connection, String path)
	{
		this.connection = connection;
		uri = path;
	}

	public void connect()
	{
		// Runs only from Null or Failed, so repeated calls while pending or connected send
		// nothing. A write failure marks the state as Failed.
		if(state <= 0)
		{
			state = 2;
			try
			{
				ByteArrayOutputStream str = new ByteArrayOutputStream();
				writeHeader(str);
				// The use request carries no body, so writeMessage writes a zero length.
				writeMessage(str, SharedObjectCode.client_server_use.getValue(), null);
				CVHAMF tag = new CVHAMF(3, 0, (short) 19, 0);
				tag.m_data = ByteBuffer.wrap(str.toByteArray());
				connection.queuePacket(tag);
				state = 2;
			}
			catch (UnsupportedEncodingException e)
			{
				state = -1;
				e.printStackTrace();
			}
			catch (IOException e)
			{
				state = -1;
				e.printStackTrace();
			}
		}
	}

	public void processMessages(int version, long objectFlags, ByteBuffer data)
	{
		while(data.remaining() >= 5)
		{
			byte code = data.get();
			long size = (data.get() & 0xFF) << 24 |
				(data.get() & 0xFF) << 16 |
				(data.get() & 0xFF) << 8 |
				(data.get() & 0xFF);
			// Stops at an event whose payload has not fully arrived.
			if(data.remaining() < size)
			{
				break;
			}
			int position = data.position();

			if(code == SharedObjectCode.server_client_usesuccess.getValue())
			{
				state = 1;
			}
			else if(code == SharedObjectCode.server_client_status.getValue())
			{
				state = -1;
			}
			else if(code == SharedObjectCode.server_client_clear.getValue())
			{
				// Listeners receive a null map to signal a clear, before data is emptied.
				Object[] listenerList = getListeners();
				for(int i = 0; i < listenerList.length; i++)
				{
					((InvokeHandler)listenerList[i]).onResponse(this, null);
				}
				this.data.clear();
			}
			else if(code == SharedObjectCode.server_client_change.getValue())
			{
				// Views the payload by indexing data's backing array with data's position, so data
				// must be array-backed with a zero array offset.
				ByteBuffer changeData = ByteBuffer.wrap(data.array());
				changeData.limit(position+(int)size);
				changeData.position(position);
				CVHAMFInvoke invoke = new CVHAMFInvoke();
				invoke.loadData(changeData, true);
				TreeMap changeMap = new TreeMap();
				for(int i = 0; i < invoke.m_array.size(); i++)
				{
					CVHAMFData changeItem = invoke.m_array.get(i);
					changeMap.put(changeItem.m_csName, changeItem);
				}
				// Listeners see the change map before data is updated. If a name appears twice,
				// the later entry wins in the map.
				Object[] listenerList = getListeners();
				for(int i = 0; i < listenerList.length; i++)
				{
					((InvokeHandler)listenerList[i]).onResponse(this, changeMap);
				}
				for(int i = 0; i < invoke.m_array.size(); i++)
				{
					CVHAMFData changeItem = invoke.m_array.get(i);
					if(changeItem.m_eType == AmfType.ValNull)
					{
						this.data.remove(changeItem.m_csName);
					}
					else
					{
						this.data.put(changeItem.m_csName, changeItem);
					}
				}
			}
			else if(code != SharedObjectCode.server_client_success.getValue())
			{
				if(code == SharedObjectCode.sendmessage.getValue())
				{
					ByteBuffer responseData = ByteBuffer.wrap(data.array());
					responseData.limit(position+(int)size);
					responseData.position(position);
					CVHAMFInvoke invoke = new CVHAMFInvoke();
					invoke.loadData(responseData, false);
					Object[] listenerList = getListeners();
					for(int i = 0; i < listenerList.length; i++)
					{
						((InvokeHandler)listenerList[i]).onInvoke(this, invoke);
					}
				}
			}
			// Skips to the next event regardless of what a handler read, so each event consumes
			// exactly 5 bytes plus its length.
			data.position(position+(int)size);
		}
	}

	protected void writeHeader(ByteArrayOutputStream str) throws IOException
	{
		// Writes the name length as two big-endian bytes, then the name as ASCII. The persistent
		// flag is the fourth of the trailing eight bytes.
		str.write((uri.length() >> 8)&0xFF);
		str.write(uri.length() & 0xFF);
		str.write(uri.getBytes("US-ASCII"));
		str.write(new byte[4]);
		str.write(new byte[] {0, 0, 0, (byte)(persistent ? 2 : 0), 0, 0, 0, 0});
	}

	protected void writeMessage(ByteArrayOutputStream str, int type, ByteBuffer data) throws IOException
	{
		str.write(type);
		if(data != null)
		{
			// The length is the buffer's remaining bytes, written big-endian. The body is copied
			// without moving the buffer's position. Example: a 5-byte body gives 00 00 00 05.
			str.write((data.remaining() >> 24)&0xFF);
			str.write((data.remaining() >> 16)&0xFF);
			str.write((data.remaining() >> 8)&0xFF);
			str.write(data.remaining()&0xFF);
			str.write(data.array(), data.arrayOffset()+data.position(), data.remaining());
		}
		else
		{
			str.write(new byte[4]);
		}
	}

	public void addListener(InvokeHandler listener)
	{
		synchronized(listenerLock)
		{
			listeners.add(listener);
		}
	}

	public Object[] getListeners()
	{
		synchronized(listenerLock)
		{
			// Returns a copy so callers can iterate outside the lock.
			return listeners.toArray();
		}
	}
}

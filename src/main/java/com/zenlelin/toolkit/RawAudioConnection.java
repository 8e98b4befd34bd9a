/*
 * Serves as a MediaSource that fans each packet out to every connected socket writer through its
 * own copy of the packet. Both write and createConnection take lock, which also guards a cache of
 * a metadata packet and the latest video and audio sequence headers. Each newly accepted client
 * gets this cache queued before any other packet. Packet types other than 8, 9 and 18 are dropped.
 */
package com.zenlelin.toolkit;

import com.zenlelin.amf.ConnectionServer;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.Heartbeat;
import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.nio.channels.SocketChannel;
import java.util.ListIterator;

public class RawAudioConnection extends ConnectionServer implements MediaSource
{
	public IVHEventHandler eventHandler = null;
	public StreamListener2 callback = null;
	
	protected CVHAMF metadataPacket = null;
	protected CVHAMF videoHeader = null;
	protected CVHAMF audioHeader = null;
	
		

	/**
	 * Fixed at 1.
	 */
	@Override
	public long getStreamId()
	{
		return 1;
	}	
	
	
	@Override
	public void setEventHandler(IVHEventHandler eventHandler) 
	{
		this.eventHandler = eventHandler;
	}

	
	@Override
	public void setListener(StreamListener2 callback)
	{
		this.callback = callback;
	}
	
	
	@Override
	public String getTypeName()
	{		
		return "JSCRCAPRAW";
	}
	
	
	@Override
	public long getLastTimestamp()
	{
		return -1;
	}
	
	
	@Override
	public boolean isReady()
	{
		return true;
	}
	
	
	@Override
	public void sendCommand(String command, String options)
	{
	}

	
	/**
	 * Drops any existing connection before connecting again with the same options string.
	 */
	@Override
	public long open(String options) 
	{
		disconnect();
		return connect(options);
	}

	@Override
	public long disconnect()
	{		
		return close();
	}	
	
	
	@Override
	protected Heartbeat createConnection(SocketChannel channel) 
	{		
		SocketWriter session = new SocketWriter();
		session.handler = eventHandler;

		// new clients first receive the cached metadata and sequence headers
		synchronized(lock)
		{
			// Cached packets are queued as copies, in this order: metadata, video header, audio
			// header.
			if(metadataPacket != null)
				session.enqueue(new CVHAMF(metadataPacket));
			if(videoHeader != null)
				session.enqueue(new CVHAMF(videoHeader));
			if(audioHeader != null)
				session.enqueue(new CVHAMF(audioHeader));
		}
		
		if(session.connect(channel) < 0)
			return null;
		
		return session;
	}


	@Override
	protected void logEvent(String event, String code, String details) 
	{
		if(eventHandler != null)
			eventHandler.VHEvent(event, code, details);
		else
			System.out.println(String.format("connection - op: %s, code: %s, desc: %s", event, code, details));
		super.logEvent(event, code, details);
	}
	
	
	@Override
	public long write(CVHAMF packet)
	{
		synchronized(lock)
		{
			// The first metadata packet (type 18) is only cached and not sent; later ones go to
			// the current clients and do not replace the cache.
			if(packet.m_bType == 18)
			{
				if(metadataPacket != null)
				{
					for(ListIterator it = connections.listIterator(); it.hasNext();)
						((SocketWriter)it.next()).enqueue(new CVHAMF(packet));
				}
				else
				{
					metadataPacket = new CVHAMF(packet);
					metadataPacket.m_lNo = 4;
				}
			}
			else if(packet.m_bType == 9 || packet.m_bType == 8)
			{
				boolean isVideo = (packet.m_bType == 9);
							
				// The codec byte and the packet type need at least two bytes of data.
				if(packet.m_data.limit() > 1)
				{
					byte codecByte = packet.m_data.get(0);
					byte packetType = packet.m_data.get(1);
					
					if(isVideo)
					{
						// 0x17 is an AVC keyframe, and packet type 0 marks the AVC sequence
						// header.
						if(((codecByte & 0xff) == 0x17) && (packetType == 0x00))
						{
							videoHeader = new CVHAMF(packet);
							videoHeader.m_lNo = 4;
						}
					}
					else
					{
						// A sound format of 10 is AAC, and packet type 0 marks the AAC sequence
						// header.
						if((((codecByte & 0xf0) >> 4) == 10) && (packetType == 0x00))
						{
							audioHeader = new CVHAMF(packet);
							audioHeader.m_lNo = 4;
						}
					}
				}
				
				// Every audio and video packet, headers included, is queued for each connection.
				for(ListIterator it = connections.listIterator(); it.hasNext();)
					((SocketWriter)it.next()).enqueue(new CVHAMF(packet));
			}	
		}
		
		return RtmpClient.STATUS_OK;
	}
}

package com.zenlelin.toolkit;

import com.zenlelin.amf.ClientConnection;
import com.zenlelin.amf.ConnectionServer;
import com.zenlelin.amf.RtmpClient;
import com.zenlelin.amf.RtmpPacket;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.nio.channels.SocketChannel;
import java.util.ListIterator;

/**
 * Relays packets to every connected SocketWriter and caches metadata and sequence headers for
 * clients that join later.
 */
public class RawAudioConnection extends ConnectionServer implements MediaSource
{
	public IVHEventHandler eventHandler = null;
	public CallbackListener callback = null;
	
	protected RtmpPacket metadataPacket = null;
	protected RtmpPacket videoHeader = null;
	protected RtmpPacket audioHeader = null;
	
		

	@Override
	public long getSentBytes()
	{
		return 1;
	}	
	
	
	@Override
	public void setEventHandler(IVHEventHandler eventHandler) 
	{
		this.eventHandler = eventHandler;
	}

	
	@Override
	public void setCommand(CallbackListener callback)
	{
		this.callback = callback;
	}
	
	
	@Override
	public String getStatus()
	{		
		return "JSCRCAPRAW";
	}
	
	
	@Override
	public long getFrameCount()
	{
		return -1;
	}
	
	
	@Override
	public boolean isPaused()
	{
		return true;
	}
	
	
	@Override
	public void sendCommand(String command, String options)
	{
	}

	
	@Override
	public long open(String options) 
	{
		// Closes any earlier listener before connecting again.
		getReceivedBytes();
		return connect(options);
	}

	@Override
	public long getReceivedBytes()
	{		
		return close();
	}	
	
	
	@Override
	protected ClientConnection createConnection(SocketChannel channel) 
	{		
		SocketWriter session = new SocketWriter();
		session.handler = eventHandler;

		// new clients first receive the cached metadata and sequence headers
		synchronized(lock)
		{
			if(metadataPacket != null)
				session.enqueue(new RtmpPacket(metadataPacket));
			if(videoHeader != null)
				session.enqueue(new RtmpPacket(videoHeader));
			if(audioHeader != null)
				session.enqueue(new RtmpPacket(audioHeader));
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
	public long write(RtmpPacket packet)
	{
		synchronized(lock)
		{
			// The first data message is only cached, not sent to current clients. Later ones are
			// sent but do not replace the cache.
			if(packet.type == 18)
			{
				if(metadataPacket != null)
				{
					for(ListIterator it = connections.listIterator(); it.hasNext();)
						((SocketWriter)it.next()).enqueue(new RtmpPacket(packet));
				}
				else
				{
					metadataPacket = new RtmpPacket(packet);
					// Cached copies are replayed on chunk channel 4.
					metadataPacket.channelId = 4;
				}
			}
			else if(packet.type == 9 || packet.type == 8)
			{
				boolean isVideo = (packet.type == 9);
							
				// Reading the codec byte and the packet-type byte needs at least two bytes of
				// body.
				if(packet.body.limit() > 1)
				{
					byte signature = packet.body.get(0);
					byte extra = packet.body.get(1);
					
					if(isVideo)
					{
						// 0x17 is an AVC keyframe, and packet type 0 marks the sequence header.
						if(((signature & 0xff) == 0x17) && (extra == 0x00))
						{
							videoHeader = new RtmpPacket(packet);
							videoHeader.channelId = 4;
						}
					}
					else
					{
						// Sound format 10 is AAC, and packet type 0 marks its sequence header.
						if((((signature & 0xf0) >> 4) == 10) && (extra == 0x00))
						{
							audioHeader = new RtmpPacket(packet);
							audioHeader.channelId = 4;
						}
					}
				}
				
				// Every audio or video packet, header or not, is copied per client, so each queue
				// owns its packet.
				for(ListIterator it = connections.listIterator(); it.hasNext();)
					((SocketWriter)it.next()).enqueue(new RtmpPacket(packet));
			}	
		}
		
		return RtmpClient.RESULT_OK;
	}
}

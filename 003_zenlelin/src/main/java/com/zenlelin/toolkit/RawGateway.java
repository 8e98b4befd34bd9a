package com.zenlelin.toolkit;

import com.zenlelin.rtmp.BaseSession;
import com.zenlelin.rtmp.Connection;
import com.zenlelin.rtmp.FlvTag;
import com.zenlelin.rtmp.StreamServer;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.nio.channels.SocketChannel;
import java.util.ListIterator;

/**
 * Server that queues every tag to each SocketIoThread connection, and replays cached metadata and
 * sequence headers to new connections.
 */
public class RawGateway extends StreamServer implements ServerTypeSource
{
	public IVHEventHandler eventHandler = null;
	public Callback sink = null;
	
	protected FlvTag metaPacket = null;
	protected FlvTag audioHeader = null;
	protected FlvTag videoHeader = null;
	
	public long getMaxDelay()
	{
		return -1;
	}
	
	public long getStreamId()
	{
		return 1;
	}
	
	public void setEventHandler(IVHEventHandler eventHandler)
	{
		this.eventHandler = eventHandler;
	}
	
	public void ignoreEvent(String op, String desc) {
		
	}
	
	public void setSink(Callback sink) {
		this.sink = sink;
	}
	
	public String getName()
	{
		return "JSCRCAPRAW";
	}
	
	public boolean isReady() {
		return true;
	}
	
	/**
	 * Stops first, so a repeated call listens again on the new target.
	 */
	public long connectTo(String target)
	{
		stop();
		
		return super.startListening(target);
	}
	
	public long stop() {
		return super.stopListening();
	}
	
	@Override
	protected Connection createConnection(SocketChannel channel_)
	{
		SocketIoThread sio = new SocketIoThread();
		sio.eventHandler = this.eventHandler;
		
		// Cached packets are queued as metadata, then audio, then video, before attach, so they
		// come before live tags. Each connection gets its own copies.
		synchronized (this.lock)
		{
			if (this.metaPacket != null)
				sio.enqueue(new FlvTag(this.metaPacket));
			if (this.audioHeader != null)
				sio.enqueue(new FlvTag(this.audioHeader));
			if (this.videoHeader != null)
				sio.enqueue(new FlvTag(this.videoHeader));
		}

		if (sio.attach(channel_) < 0)
			return null;
		
		return sio;
	}

	@Override
	protected void onEvent(String op, String code, String desc)
	{
		if (this.eventHandler != null)
			this.eventHandler.VHEvent(op, code, desc);
		else
			System.out.println(String.format("connection - op: %s, code: %s, desc: %s", op, code, desc));
		
		super.onEvent(op, code, desc);
	}

	/**
	 * Unlike DelayGateway, every connection receives tags with no playing check, each as its own
	 * FlvTag copy. The first metadata tag is only cached.
	 */
	public long sendTag(FlvTag t)
	{
		synchronized (this.lock)
		{
			// script data (metadata)
			if (t.tagType == 18)
			{
				if (this.metaPacket != null)
				{
					// send to all live clients...
					ListIterator li = this.connections.listIterator();
					while (li.hasNext())
						((SocketIoThread)li.next()).enqueue(new FlvTag(t));
				}
				else
				{
					this.metaPacket = new FlvTag(t);
					this.metaPacket.packetType = 4;
				}
			}
			// video or audio
			else if (t.tagType == 9 || t.tagType == 8)
			{
				boolean av = (t.tagType == 9);
				
				if (t.data.limit() > 1)
				{
					byte codecByte = t.data.get(0);
					byte seqByte = t.data.get(1);
					
					if (av)
					{
						// video: AVC keyframe sequence header
						if (((codecByte & 0xFF) == 23) && (seqByte == 0))
						{
							this.audioHeader = new FlvTag(t);
							this.audioHeader.packetType = 4;
						}
					}
					else
					{
						// audio: AAC sequence header
						if (((codecByte & 0xF0) >> 4) == 10 && (seqByte == 0))
						{
							this.videoHeader = new FlvTag(t);
							this.videoHeader.packetType = 4;
						}
					}
				}
				
				// send to live clients...
				ListIterator li = this.connections.listIterator();
				while (li.hasNext())
					((SocketIoThread)li.next()).enqueue(new FlvTag(t));
			}
		}
		
		return BaseSession.S_OK;
	}
}

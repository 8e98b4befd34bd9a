package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.Heartbeat;
import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.rtmp.RtmpServer;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.nio.channels.SocketChannel;
import java.util.ListIterator;

/**
 * Server that queues every tag to each SocketPumpThread connection, and replays cached metadata and
 * sequence headers to new connections.
 */
public class RawGateway extends RtmpServer implements FrameOutput
{
	public IVHEventHandler eventHandler = null;
	public StreamListener2 sink = null;
	
	protected CVHAMF metaPacket = null;
	protected CVHAMF audioHeader = null;
	protected CVHAMF videoHeader = null;
	
	public long getUnlimitedDuration()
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
	
	public void setSink(StreamListener2 sink) {
		this.sink = sink;
	}
	
	public String getTypeName()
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
		stopStream();
		
		return super.startServer(target);
	}
	
	public long stopStream() {
		return super.shutdown();
	}
	
	@Override
	protected Heartbeat createConnection(SocketChannel channel_)
	{
		SocketPumpThread sio = new SocketPumpThread();
		sio.eventHandler = this.eventHandler;
		
		// Cached packets are queued as metadata, then video, then audio, before attach, so they
		// come before live tags. Each connection gets its own copies.
		synchronized (this.lock)
		{
			if (this.metaPacket != null)
				sio.queueFrame(new CVHAMF(this.metaPacket));
			if (this.videoHeader != null)
				sio.queueFrame(new CVHAMF(this.videoHeader));
			if (this.audioHeader != null)
				sio.queueFrame(new CVHAMF(this.audioHeader));
		}

		if (sio.attachChannel(channel_) < 0)
			return null;
		
		return sio;
	}

	@Override
	protected void logEvent(String op, String code, String desc)
	{
		if (this.eventHandler != null)
			this.eventHandler.VHEvent(op, code, desc);
		else
			System.out.println(String.format("connection - op: %s, code: %s, desc: %s", op, code, desc));
		
		super.logEvent(op, code, desc);
	}

	/**
	 * Unlike DelayGateway, every connection receives tags with no playing check, each as its own
	 * CVHAMF copy. The first metadata tag is only cached.
	 */
	public long write(CVHAMF t)
	{
		synchronized (this.lock)
		{
			// script data (metadata)
			if (t.m_bType == 18)
			{
				if (this.metaPacket != null)
				{
					// send to all live clients...
					ListIterator li = this.connections.listIterator();
					while (li.hasNext())
						((SocketPumpThread)li.next()).queueFrame(new CVHAMF(t));
				}
				else
				{
					this.metaPacket = new CVHAMF(t);
					this.metaPacket.m_lNo = 4;
				}
			}
			// video or audio
			else if (t.m_bType == 9 || t.m_bType == 8)
			{
				boolean isVideo = (t.m_bType == 9);
				
				if (t.m_data.limit() > 1)
				{
					byte codecByte = t.m_data.get(0);
					byte seqByte = t.m_data.get(1);
					
					if (isVideo)
					{
						// video: AVC keyframe sequence header
						if (((codecByte & 0xFF) == 23) && (seqByte == 0))
						{
							this.videoHeader = new CVHAMF(t);
							this.videoHeader.m_lNo = 4;
						}
					}
					else
					{
						// audio: AAC sequence header
						if (((codecByte & 0xF0) >> 4) == 10 && (seqByte == 0))
						{
							this.audioHeader = new CVHAMF(t);
							this.audioHeader.m_lNo = 4;
						}
					}
				}
				
				// send to live clients...
				ListIterator li = this.connections.listIterator();
				while (li.hasNext())
					((SocketPumpThread)li.next()).queueFrame(new CVHAMF(t));
			}
		}
		
		return RtmpClient.STATUS_OK;
	}
}

package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.Heartbeat;
import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.rtmp.RtmpServer;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.nio.channels.SocketChannel;
import java.util.ListIterator;

public class MediaRelay extends RtmpServer implements ServerConnection
{
	public IVHEventHandler eventHandler = null;
	public StreamListener2 listener = null;
	
	protected CVHAMF metadataPacket = null;
	protected CVHAMF videoConfigPacket = null;
	protected CVHAMF audioConfigPacket = null;

	/* Getters and Setter fo updating this ServerConnection. */
	public void setEventHandler(IVHEventHandler handler)	{
		eventHandler = handler;
	}
	public void setConnectionListener(StreamListener2 connListener){
		listener = connListener;
	}
	public long getStreamId(){
		return 1;
	}

	public String getServerName(){
		return "JSCRCAPRAW";
	}

	public long getLastTimestamp()
	{
		return -1;
	}
	public boolean isReady(){
		return true;
	}

	public void notifyStatus(String op, String code) {
	}
	public boolean needsKeyframe(){
		return false;
	}

	public long connect(String streamUrl) {
		// The running server is shut down before the new start.
		disconnect();
		return startServer(streamUrl);
	}

	public long disconnect() {
		return shutdown();
	}

	@Override
	protected Heartbeat createConnection(SocketChannel localChannel)
	{
		// Cached metadata and codec config are queued before attach. The lock keeps sendPacket
		// from slipping a frame ahead of them.
		SocketPumpThread newPumpThread = new SocketPumpThread();
		newPumpThread.eventHandler = eventHandler;
		
		// sync section 
		synchronized (lock)
		{
			if (metadataPacket != null) {
				newPumpThread.queueFrame(new CVHAMF(metadataPacket));
			}
			if (videoConfigPacket != null) {
				newPumpThread.queueFrame(new CVHAMF(videoConfigPacket));
			}
			if (audioConfigPacket != null) {
				newPumpThread.queueFrame(new CVHAMF(audioConfigPacket));
			}
		}	
	    // A failed attach returns null, and the queued packets are dropped with the thread.
	    if (newPumpThread.attachChannel(localChannel) < 0) {
			return null;
	    }
			
		return newPumpThread;
	}

	@Override
	protected void logEvent(String op, String code, String desc)
	{
		if (eventHandler != null)
		{
			eventHandler.VHEvent(op, code, desc);
		}
		else

		{
			System.out.println( String.format("connection - op: %s, code: %s, desc: %s", op, code, desc));
		}
		
		super.logEvent(op, code, desc);
	}

	public long sendPacket(CVHAMF msg)
	{
		synchronized (lock)
		{
			if (msg.m_bType == 18)
			{
				// The first metadata packet is only cached, not forwarded. Later ones are
				// forwarded and leave the cache unchanged.
				if (metadataPacket != null)
				{
					for ( ListIterator iter = connections.listIterator(); iter.hasNext(); )
					{
						SocketPumpThread lc = (SocketPumpThread) iter.next();
						lc.queueFrame(new CVHAMF(msg));
					}
				}
				else {
					metadataPacket = new CVHAMF(msg);
					metadataPacket.m_lNo = 4;
				}
			}
			else if (msg.m_bType == 9 || msg.m_bType == 8)
			{
				boolean videoPacket = (msg.m_bType == 9);
				// Packets of one byte or less are forwarded but never cached.
				if (msg.m_data.limit() > 1)
				{
					byte codecByte = msg.m_data.get(0);
					byte seqByte = msg.m_data.get(1);
					
					if (videoPacket)
					{
						// 0x17 is an AVC keyframe, and a second byte of 0 marks the AVC sequence
						// header. The newest one replaces the cached copy.
						if ((codecByte & 0x00ff) == 0x17 && seqByte == 0)
						{
							videoConfigPacket = new CVHAMF(msg);
							videoConfigPacket.m_lNo = 4;
						}
					}
					else
					{
						// Sound format 10 is AAC, and a second byte of 0 marks its sequence
						// header.
						if (((codecByte & 0x00f0) >> 4) == 10)
						{
							if (seqByte == 0)
							{
								audioConfigPacket = new CVHAMF(msg);
								audioConfigPacket.m_lNo = 4;
							}
						}
					}
				}

				// Every connection gets its own copy, so per-connection changes do not leak
				// between them.
				for ( ListIterator iter = connections.listIterator(); iter.hasNext(); )
				{
					SocketPumpThread lc = (SocketPumpThread) iter.next();
					lc.queueFrame(new CVHAMF(msg));
				}
			}
			// sync section end
		}
		// Always OK, even for types that are ignored.
		return RtmpClient.STATUS_OK;
	}

}

/*
 * Acts as an RTMP server that fans frames passed to write out to every playing client connection.
 * write caches the first metadata message and the latest AVC and AAC sequence headers.
 * createConnection hands those cached frames to each new RtmpPlaybackHandler, so a client joining
 * mid-stream gets them. Both methods run under the server's lock, which also covers iteration over
 * connections.
 */
package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.Heartbeat;
import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.rtmp.RtmpServer;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.nio.channels.SocketChannel;
import java.util.ListIterator;

/**
* Light-weight RTMP capture session - keeps the latest metadata and codec headers and relays
* metadata, audio and video frames to the connected playback clients.
*/
public class MiniCaptureSession extends RtmpServer implements FrameOutput
{
	public IVHEventHandler eventHandler = null;
	public StreamListener2 listener = null;
	
	public long streamId = 1;
	protected CVHAMF metadataFrame = null;
	protected CVHAMF videoHeaderFrame = null;
	protected CVHAMF audioHeaderFrame = null;

	public MiniCaptureSession()
	{
	}
	
	/**
	 * Returns the status from startServer for the new destination.
	 */
	public long openStream(String dest)
	{
		// Shut down any running server before starting a new one
		stopStream();
		
		return startServer(dest);
	}
	
	public void ignoreStatus(String op, String code)
	{
		;
	}
	
	public long stopStream()
	{
		return shutdown();
	}

	@Override
	protected Heartbeat createConnection(SocketChannel socket) {
		RtmpPlaybackHandler session = new RtmpPlaybackHandler();

		// Copy the cached frames under the same lock write holds, so a new client gets a
		// consistent set before relaying reaches it.
		synchronized (lock)
		{
			if (metadataFrame != null)
				session.metadataMessage = new CVHAMF(metadataFrame);
			
			// The cached headers are shared with the handler; only metadata gets its own copy.
			if (videoHeaderFrame != null)
				session.videoHeader = videoHeaderFrame;

			if (audioHeaderFrame != null)
				session.audioHeader = audioHeaderFrame;
		}
		
		// On a negative status, the handler is discarded and null is returned.
		if (session.openStream(url, socket) < 0)
		{
			session = null;
		}

		return session;
	}

	@Override
	protected void logEvent(String op, String key, String verbose)
	{
		if (eventHandler != null)
		{
			eventHandler.VHEvent(op, key, verbose);
		}
		else
			System.out.println(String.format("connection - op: %s, code: %s, desc: %s", op, key, verbose));

		// The event is reported locally and also passed on to the base server.
		super.logEvent(op, key, verbose);		
	}

	public long write(CVHAMF frame)
	{
		synchronized(lock)
		{
			// The first metadata message is only cached and not relayed; later ones are only
			// relayed and leave the cache unchanged.
			if (frame.m_bType == 18) 	// metadata
			{
				if (metadataFrame != null)
				{
					for (ListIterator i=connections.listIterator(); i.hasNext(); )
					{
						RtmpPlaybackHandler client = (RtmpPlaybackHandler)i.next();
						if (client.isPlaying())
							client.filterMedia(frame);
					}
				}
				else
				{
					metadataFrame = new CVHAMF(frame);
					metadataFrame.m_lNo = 4;
				}
			}
			else if (frame.m_bType == 9 || frame.m_bType == 8)	// video, audio frames
			{
				boolean isVideo = frame.m_bType == 9;
				// Frames with fewer than two payload bytes are never cached but are still relayed.
				if (frame.m_data.limit() > 1)
				{
					byte first = frame.m_data.get(0);
					byte second = frame.m_data.get(1);

					if (isVideo)
					{
						// 0x17 with a second byte of 0 is an FLV AVC keyframe sequence header;
						// each new one replaces the cache.
						if (((first & 0x0ff) == 0x017) && ((second == 0)))
						{ // AVC keyframe, sequence header
							videoHeaderFrame = new CVHAMF(frame);
							videoHeaderFrame.m_lNo = 4;
						}
					}
					else 
					{
						if ((((first & 0x0f0) >> 4) == 0x0a) && (second == 0))
						{ // AAC sequence header
							audioHeaderFrame = new CVHAMF(frame);
							audioHeaderFrame.m_lNo = 4;
						}
					}
				}
				
				for (ListIterator i=connections.listIterator(); i.hasNext(); )
				{
					RtmpPlaybackHandler client = (RtmpPlaybackHandler)i.next();
					if (client.isPlaying())
						client.filterMedia(frame);
				}
			}
		}

		// Always reports STATUS_OK, whether or not any client is playing.
		return RtmpClient.STATUS_OK;
	}

	@Override
	public long getUnlimitedDuration() { return -1; }

	@Override
	public boolean isReady()
	{
		return true;
	}
	
	@Override
	public long getStreamId()
	{
		return streamId;
	}

	@Override
	public void setEventHandler(IVHEventHandler handler) {
		eventHandler = handler;
	}

	public void setListener(StreamListener2 handler) {
		listener = handler;
	}

	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public String getTypeName() {
		return "JSCRCAPMINI";
	}
}

/*
 * Relays frames from one attached source connection to an outbound RTMP publisher after a fixed
 * delay. enqueueFrame runs on the caller's thread: it clones each frame and rebases its timestamp
 * to wall-clock time. run polls about every 100 ms, launches a publisher once the oldest queued
 * frame is delayMillis old, and then drains every due frame into it. The latest metadata and
 * AVC/AAC sequence headers are cached, so a newly launched publisher receives them at timestamp 0
 * before any other frame. The queue, the connection and the cached frames are changed under the
 * thread's own monitor; lock serves only to wake run early.
 */
package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.CVHAMFInvoke;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class DelayedSendThread extends Thread
{
	public String app = "";
	public String stream = "";
	public String publishName = "";
	/**
	 * Added to each queued frame's wall-clock timestamp; a frame is sent only once that sum is at
	 * or before the current time.
	 */
	public long delayMillis = 0;
	// Prefix for console messages, also handed to the sender
	public String label = "";
	public String flashVer = null;
	public String swfUrl = null;
	
	public RtmpStreamHandler connection = null;
	public RtmpPublisher sender = null;
	public IVHEventHandler eventHandler = null;
	/**
	 * Counts video frames handed to the current publisher, plus one when a cached video header is
	 * replayed; reset whenever a new publisher is launched.
	 */
	public int sentFrames = 0;
	
	protected CVHAMF metadataFrame = null;
	protected CVHAMF videoHeaderFrame = null;
	protected CVHAMF audioHeaderFrame = null;
	public boolean active = false;

	/**
	 * Set again on every attach, so the first frame from a new source re-anchors timeOffset.
	 */
	protected boolean awaitingFirstFrame = true;
	protected long timeOffset = 0;
	/**
	 * headerPending is set when a publisher launches. On the first send, baseTimestamp is taken
	 * from the first due frame and subtracted from every frame, so the outbound stream starts near
	 * 0.
	 */
	protected boolean headerPending = true;
	protected long baseTimestamp = 0;
	
	/**
	 * Used only for wait/notify between run and shutdown.
	 */
	protected Object lock = new Object();
	protected boolean stopped = false;
	protected LinkedList<CVHAMF> pendingFrames = new LinkedList<CVHAMF>();
	
	public boolean isActive()
	{
		synchronized(this)
		{
			return active;
		}
	}

	// Returns false if another connection already attached
	public boolean attachConnection(RtmpStreamHandler client)
	{
		synchronized (this)
		{
			// A connection whose thread has ended counts as detached, so a new client can take its
			// slot.
			if (connection != null && !connection.isAlive())
				connection = null;
			
			// A null client resets the current connection's session and clears the slot. Every
			// successful path re-arms timeOffset anchoring and marks the relay active.
			if (client == null)
			{
				if (connection != null)
					connection.resetSession();
			}
			else if (connection != null)
			{
				return false;
			}
			
			awaitingFirstFrame = true;
			connection = client;
			active = true;
			
			return true;
		}
	}
	
	public void detachConnection(RtmpStreamHandler client)
	{
		synchronized(this)
		{
			if (connection == client)
				connection = null;
		}
	}

	public boolean enqueueFrame(RtmpStreamHandler source, CVHAMF frame)
	{
		synchronized(this)
		{
			// Frames from anything but the attached connection, or arriving after run has ended,
			// are refused with false.
			if (connection != source)
				return false;
			
			if (! isAlive())
				return false;
			
			if (awaitingFirstFrame)
			{
				// For example, a first frame stamped 500 that arrives at 10_000 gives an offset of
				// 9_500; a later frame stamped 700 is then queued as 10_200.
				timeOffset = System.currentTimeMillis() - frame.m_dwTimestamp;
				awaitingFirstFrame = false;
			}
			
			// Clone & push
			CVHAMF toEnqueue = new CVHAMF(frame);
			// The clone carries the rebased time, so the caller's frame keeps its own timestamp.
			toEnqueue.m_dwTimestamp = frame.m_dwTimestamp + timeOffset;
	
			pendingFrames.add(toEnqueue);
			// Keeps run from treating the relay as idle and tearing down the publisher.
			active = true;
			return true;
		}
	}

	public void restart()
	{
		shutdown();
		stopped = false;
		start();
	}
	
	public void shutdown()
	{
		// Setting stopped and notifying lock cuts run's 100 ms wait short. join then waits for the
		// loop to exit before the connection and the publisher are torn down.
		stopped = true;
		synchronized(lock)
		{
			lock.notify();
		}
		
		try {
			join();
		} 
		catch (InterruptedException e) {
			;
		}

		synchronized(this)
		{
			if (connection != null)
			{
				connection.resetSession();
			}
			connection = null;
			if (sender != null)
			{
				sender.stopPublishing();
			}
			sender = null;
			pendingFrames.clear();
		}
	}

	public void run()
	{
		while (!stopped)
		{
			long nowMillis = System.currentTimeMillis(); 
			
			// Mark inactive once the source is gone and the queue is drained -- the sender is then shut down and relaunched when new frames are due.
			synchronized (this)
			{
				if (pendingFrames.size() == 0 && connection == null)
				{
					active = false;
				}
			}
			
			// Start sending
			if (sender != null)
			{
				// A dead publisher, or an idle relay, is dropped; the launch step below creates a
				// fresh one once frames are due again.
				if (!sender.isAlive() || !active)
				{ // stop sending due to inactivity
					sender.stopPublishing();
					sender = null;
				}
				else if ( sender.isPublished())
				{
					// Nothing is sent until the publisher reports it is published; until then,
					// frames stay queued.
					synchronized(this)
					{ // send any queued frames that are due
						if (pendingFrames.size() > 0 && pendingFrames.getFirst().m_dwTimestamp + delayMillis <= nowMillis)
						{
							// Cached headers are replayed as clones in the order metadata, video,
							// audio, each at timestamp 0 with the publisher's stream id, so the
							// cache itself is never altered.
							if (headerPending)
							{
								baseTimestamp = pendingFrames.getFirst().m_dwTimestamp;
								headerPending = false;
								
								if (metadataFrame != null)
								{
									CVHAMF clone = new CVHAMF(metadataFrame);
									clone.m_dwTimestamp = 0;
									clone.m_dwStreamN = sender.getStreamId();
									sender.queuePacket(clone);
								}
								if (videoHeaderFrame != null)
								{
									CVHAMF clone = new CVHAMF(videoHeaderFrame);
									clone.m_dwTimestamp = 0;
									clone.m_dwStreamN = sender.getStreamId();
									sender.queuePacket(clone);
								}
								if (audioHeaderFrame != null)
								{
									CVHAMF clone = new CVHAMF(audioHeaderFrame);
									clone.m_dwTimestamp = 0;
									clone.m_dwStreamN = sender.getStreamId();
									sender.queuePacket(clone);
								}
								if (videoHeaderFrame != null)
									sentFrames++;
							}
							
							while (pendingFrames.size() > 0 && pendingFrames.getFirst().m_dwTimestamp + delayMillis <= nowMillis)
							{
								CVHAMF toSend = pendingFrames.removeFirst();
								boolean isHeader = false;
								
								// Type 18 is a data message. Only an @setDataFrame/onMetaData
								// invocation replaces the cached metadata, and the frame itself is
								// still sent.
								if (toSend.m_bType == 18)
								{ // update metadata
									CVHAMFInvoke invoke = new CVHAMFInvoke();
									invoke.loadData(ByteBuffer.wrap(toSend.m_data.array()));
									if (invoke.m_array.size() >= 2 &&
											invoke.m_array.get(0).m_csVal.compareTo("@setDataFrame") == 0 &&
											invoke.m_array.get(1).m_csVal.compareTo("onMetaData") == 0)
									{
										metadataFrame = new CVHAMF(toSend);
									}
								}
								else if (toSend.m_bType == 9)
								{ // keep the AVC sequence header; forget it when the video codec changes
									if (toSend.m_data.limit() > 0)
									{
										byte type = toSend.m_data.get(0);
										if (toSend.m_data.limit() > 1)
										{
											byte subtype = toSend.m_data.get(1);
											// A first byte of 0x17 is FLV keyframe (1) with codec
											// id 7 (AVC), and a second byte of 0 marks the AVC
											// sequence header.
											if ((type & 0x0ff) == 0x017 && subtype == 0)
											{
												videoHeaderFrame = new CVHAMF(toSend);
												isHeader = true;
											} 
										}
										// The low nibble is the codec id. For example, a cached
										// header starting 0x17 and an incoming 0x22 give 7 versus
										// 2, so the header is dropped and is not replayed for a
										// different codec.
										if (!isHeader && videoHeaderFrame != null && (type & 0x0f) != (videoHeaderFrame.m_data.get(0) & 0x0f))
										{
											videoHeaderFrame = null;
										}
									}
								}
								else if (toSend.m_bType == 8)
								{ // keep the AAC sequence header; forget it when the sound format changes
									if (toSend.m_data.limit() > 0)
									{
										byte type = toSend.m_data.get(0);
										if (toSend.m_data.limit() > 1)
										{
											byte subtype = toSend.m_data.get(1);
											if (((type & 0x0f0) >> 4) == 0x0a && subtype == 0)
											{
												audioHeaderFrame = new CVHAMF(toSend);
												isHeader = true;
											}
										}
										if (!isHeader && audioHeaderFrame != null && (type & 0x0f0) != (audioHeaderFrame.m_data.get(0) & 0x0f0))
										{
											audioHeaderFrame = null;
										}
									}
								}
								
								// For example, with baseTimestamp 10_200, a frame queued at 10_240
								// goes out stamped 40.
								toSend.m_dwTimestamp = toSend.m_dwTimestamp - baseTimestamp;
								toSend.m_dwStreamN = sender.getStreamId();

								sender.queuePacket(toSend);
								if (toSend.m_bType == 9)
									sentFrames++;
							}
						}
					}
				}
			}
			
			// Launch a new sender once the first queued frame is due
			if (sender == null && pendingFrames != null && pendingFrames.size() > 0 && pendingFrames.getFirst().m_dwTimestamp + delayMillis <= nowMillis)
			{
				// Builds a URL of the form app/stream+publishName.
				String url = String.format("%s/%s+%s", app, stream, publishName);
				
				// Makes the cached headers precede the first frame sent on the new publisher.
				headerPending = true;
				sender = new RtmpPublisher();
				sender.bandwidthUsageSuffix = " delaySender";
				sender.bandwidthUsageKey = label;
				sender.setEventHandler(eventHandler);
				if (flashVer != null)
				{
					System.out.println(String.format("%sflashver: %s", label, flashVer));
					sender.setParam("flashver", flashVer);
				}
				else
				{
					System.out.println(String.format("%sflashver: default", label));
				}
				if (swfUrl != null)
				{
					sender.setParam("swfUrl", swfUrl);
				}
				sentFrames = 0;
				sender.connect2(url);
			}
			
			try {
				synchronized(lock)
				{
					// enqueueFrame does not notify, so due frames are picked up on the next pass,
					// at most about 100 ms later.
					lock.wait(100);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}

package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.Heartbeat;
import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.rtmp.RtmpServer;
import com.zenlelin.toolkit.engine.LicenseManager;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Local RTMP server. Each app\stream key in gateways maps to one DelayedSendThread that forwards to
 * relayTarget with a delay. distribute fans tags out to playing sessions and caches metadata and
 * sequence headers for sessions that join later.
 */
public class DelayGateway extends RtmpServer implements FrameOutput
{
	protected String serverAddress = null;
	protected String relayTarget = null;
	protected int serverId = 0;
	protected long delay = 0;
	protected String delayName = null;
	
	protected String flashVer = null;
	protected String swfUrl = null;
	
	private RtmpStreamHandler activeClient = null;
	
	public IVHEventHandler eventHandler = null;
	
	public TreeMap gateways = new TreeMap();
	public long counter = 1;
	
	protected CVHAMF metaPacket = null;
	protected CVHAMF audioHeader = null;
	protected CVHAMF videoHeader = null;
	
	public StreamListener2 sink = null;
	
	/**
	 * Closes everything first, and forgets the earlier connect's addresses, delay and cached
	 * packets. source holds backslash-separated items "server:<id>[&delay:<ms>]"
	 * and "target:<addr>". An access result > 0 is accepted, and with bit 2 set the target items
	 * are ignored.
	 */
	public long connect(String source, String options)
	{
		this.disconnectAll();
		this.serverAddress = null;
		this.relayTarget = null;
		this.delay = 0;
		this.metaPacket = null;
		this.audioHeader = null;
		this.videoHeader = null;
		
		if (source == null)
			return RtmpClient.ERROR_INVALID_PACKET;
		int r = LicenseManager.getInstance().getPolicy().getRemotePermission(source, options);
		if (r > 0)
		{
			this.delayName = options;
			
			// The regex "\\\\" matches one backslash.
			String[] al = source.split("\\\\");
			for (int i=0; i<al.length; i++)
			{
				if (al[i].startsWith("server:"))
				{
					this.serverAddress = al[i].substring(al[i].indexOf(":") + 1);
				}
				else if (al[i].startsWith("target:"))
				{
					if ((r & 2) == 2)
						continue;
					
					this.relayTarget = al[i].substring(al[i].indexOf(":") + 1);
				}
			}
			
			if (this.serverAddress == null)
				return RtmpClient.ERROR_BAD_STATE;
			
			String[] sl = this.serverAddress.split("&");
			// "7&delay:3000" gives serverId 7 and delay 3000. A non-numeric id throws
			// NumberFormatException.
			this.serverId = Integer.parseInt(sl[0]);
			
			for (int i=1; i<sl.length; i++)
			{
				if (sl[i].startsWith("delay:"))
					this.delay = Long.parseLong(sl[i].substring(sl[i].indexOf(":") + 1));
			}
			
			return super.startServer(String.format("rtmp://server:%d/app+stream", this.serverId));
		}
		
		return RtmpClient.ERROR_BAD_CHANNEL;
	}
	
	/**
	 * Stops and removes every pump and returns the shutdown result.
	 */
	public long disconnectAll()
	{
		long rv = shutdown();
		
		while (!this.gateways.isEmpty())
		{
			String key = (String)this.gateways.firstKey();
			DelayedSendThread d = (DelayedSendThread) this.gateways.remove(key);
			if (d != null)
				d.shutdown();
		}
		
		this.gateways.clear();
		
		return rv;
	}
	
	@Override
	protected Heartbeat createConnection(SocketChannel channel_)
	{
		RtmpStreamHandler sio = new RtmpStreamHandler();
		sio.streamServer = this;
		sio.eventHandler = this.eventHandler;

		// Shares lock with distribute, so the cached packets are read consistently. Metadata is
		// copied; the headers are shared by reference.
		synchronized (lock)
		{
			if (this.metaPacket != null)
				sio.metadataMessage = new CVHAMF(this.metaPacket);
			if (this.videoHeader != null)
				sio.videoHeaderMessage = this.videoHeader;
			if (this.audioHeader != null)
				sio.audioHeaderMessage = this.audioHeader;
		}
		
		if (sio.connectStream(url, channel_) < 0)
			return null;
		
		// Remembered so the next "server connection added" event can give it its index.
		this.activeClient = sio;
		
		return sio;
	}

	@Override
	protected void logEvent(String op, String code, String desc)
	{
		if (this.eventHandler != null)
		{
			this.eventHandler.VHEvent(op, code, desc);
			if (op == "server init exception" || op == "server connection")
			{
				if (op == "server connection" && code == "added")
				{
					this.eventHandler.VHEvent(op + " " + code + " delay",
						this.delayName, desc);
					
					if (this.activeClient != null)
					{
						// desc holds a 1-based index and is stored 0-based.
						this.activeClient.connectionIndex = Integer.parseInt(desc) - 1;
						this.activeClient = null;
					}
				}
				else
				{
					this.eventHandler.VHEvent(op + " delay", this.delayName, code);
				}
			}
		}
		else
			System.out.println(String.format("connection - op: %s, code: %s, desc: %s", op, code, desc));
		
		super.logEvent(op, code, desc);
	}

	@Override
	protected void onConnectionRemoved(Heartbeat connection)
	{
		// The pump is only detached. It stays in gateways until createPublisher prunes pumps that
		// are no longer alive.
		RtmpStreamHandler sio = (RtmpStreamHandler)connection;
		sio.streamServer = null;
		
		// Key format "app\name", e.g. "live\cam1".
		String key = String.format("%s\\%s", sio.appName, sio.publishName);
		
		DelayedSendThread d;
		
		synchronized (this.gateways)
		{
			d = (DelayedSendThread) this.gateways.get(key);
		}

		if (d != null)
		{
			if (this.eventHandler != null)
				this.eventHandler.VHEvent("server connection removed delay",
					this.delayName, "0");
			d.detachConnection(sio);
		}
		else
		{
			if (this.eventHandler != null)
				this.eventHandler.VHEvent("server connection removed delay",
					this.delayName, "-1");
		}
	}
	
	protected void releaseStream(String app, String instance)
	{
		String key = String.format("%s\\%s", app, instance);
		
		DelayedSendThread d;
		
		synchronized (this.gateways)
		{
			d = (DelayedSendThread) this.gateways.get(key);
		}
		
		if (d != null)
			d.attachConnection(null);
	}
	
	/**
	 * Returns null when there is no target, or when the pump refuses the connection.
	 */
	protected DelayedSendThread createPublisher(String app, String get, String instance, String[] options, RtmpStreamHandler connection)
	{
		if (this.relayTarget == null)
			return null;
		
		String key = String.format("%s\\%s", app, instance);
		
		DelayedSendThread d;
		
		synchronized (this.gateways)
		{
			// remove dead servers
			LinkedList zl = null;
			
			for (Map.Entry<String, DelayedSendThread> me: (Set<Map.Entry<String, DelayedSendThread>>)this.gateways.entrySet())
			{
				// server is dead and ready to be removed
				if (!me.getValue().isAlive())
				{
					if (zl == null)
						zl = new LinkedList();
					zl.add(me.getKey());
				}
			}
			
			// Dead keys are collected first and removed afterwards, because removing from a
			// TreeMap while iterating its entrySet throws ConcurrentModificationException.
			if (zl != null)
			{
				Iterator il = zl.iterator();
				while (il.hasNext())
					this.gateways.remove(il.next());
			}
			
			d = (DelayedSendThread) this.gateways.get(key);
			if (d == null)
			{
				d = new DelayedSendThread();
				
				d.app = this.relayTarget;
				d.stream = app;
				// app "live" with get "a=1" gives "live?a=1".
				if (get.length() > 0)
					d.stream += "?" + get;
				d.publishName = instance;
				
				d.delayMillis = this.delay;
				
				d.label = this.delayName;
				d.flashVer = this.flashVer;
				d.swfUrl = this.swfUrl;
				
				// process options
				if (options != null && options.length > 0)
				{
					// Options are "key=value". gw_target replaces the target app; gw_delay
					// replaces the delay, and a bad number keeps the gateway delay.
					for (int i=0; i<options.length; i++)
					{
						int pos = options[i].indexOf('=');
						if (pos > 0)
						{
							String op = options[i].substring(0, pos);
							String val = options[i].substring(pos + 1);
							
							if (op.compareTo("gw_target") == 0)
							{
								d.app = val;
							}
							else if (op.compareTo("gw_delay") == 0)
							{
								try {
									d.delayMillis = Integer.parseInt(val);
								} catch (Exception e) {}
							}
						}
					}
				}
				
				d.eventHandler = this.eventHandler;
				d.restart();
				this.gateways.put(key, d);
			}
		}
		
		// Called outside the gateways lock.
		if (!d.attachConnection(connection))
			return null;
		
		return d;
	}
	
	/**
	 * The first metadata tag is only cached; later ones go to playing sessions. Only types 8, 9
	 * and 18 are handled, and the result is always STATUS_OK.
	 */
	public long distribute(CVHAMF t)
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
					{
						RtmpStreamHandler to = (RtmpStreamHandler)li.next();
						if (to.isPlaying())
							to.relayMedia(t);
					}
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
				
				// At least two bytes are needed to read the codec and sequence bytes.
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
				{
					RtmpStreamHandler to = (RtmpStreamHandler)li.next();
					if (to.isPlaying())
						to.relayMedia(t);
				}
			}
		}
		
		return RtmpClient.STATUS_OK;
	}
	
	public long write(CVHAMF t)
	{
		return distribute(t);
	}
	
	/**
	 * counter starts at 1.
	 */
	public long getStreamId() {
		return counter;
	}

	/**
	 * Listening is driven by connect and disconnectAll; this returns 0 without acting.
	 */
	public long connectTo(String target)
	{
		return 0;
	}
	
	public long stopStream() {
		return 0;
	}

	public long getUnlimitedDuration() {
		return -1;
	}

	public void ignoreEvent(String op, String desc)
	{
		
	}

	public void setSink(StreamListener2 sink) {
		this.sink = sink;
	}
	
	public String getTypeName()
	{
		return "JSCRCAPDELAYGW";
	}
	
	public void setEventHandler(IVHEventHandler eventHandler) {}
	
	public boolean isReady() {
		return true;
	}
}

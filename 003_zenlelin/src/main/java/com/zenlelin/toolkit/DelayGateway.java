package com.zenlelin.toolkit;

import com.zenlelin.rtmp.BaseSession;
import com.zenlelin.rtmp.Connection;
import com.zenlelin.rtmp.FlvTag;
import com.zenlelin.rtmp.StreamServer;
import com.zenlelin.toolkit.routing.ConnectionRouter;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Local RTMP server. Each app\stream key in servers maps to one StreamPump that forwards to
 * targetAddress with a delay. sendTag fans tags out to playing sessions and caches metadata and
 * sequence headers for sessions that join later.
 */
public class DelayGateway extends StreamServer implements ServerTypeSource
{
	protected String serverAddress = null;
	protected String targetAddress = null;
	protected int serverId = 0;
	protected long delay = 0;
	protected String requestParams = null;
	
	protected String authToken = null;
	protected String clientKey = null;
	
	private RtmpPublishSession activeClient = null;
	
	public IVHEventHandler eventHandler = null;
	
	public TreeMap servers = new TreeMap();
	public long counter = 1;
	
	protected FlvTag metaPacket = null;
	protected FlvTag audioHeader = null;
	protected FlvTag videoHeader = null;
	
	public Callback sink = null;
	
	/**
	 * Closes everything first. source holds backslash-separated items "server:<id>[&delay:<ms>]"
	 * and "target:<addr>". An access result > 0 is accepted, and with bit 2 set the target items
	 * are ignored.
	 */
	public long connect(String source, String options)
	{
		this.closeAllStreams();
		
		if (source == null)
			return BaseSession.E_NULL;
		int r = ConnectionRouter.getInstance().getAccessControl().checkAccess(source, options);
		if (r > 0)
		{
			this.requestParams = options;
			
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
					
					this.targetAddress = al[i].substring(al[i].indexOf(":") + 1);
				}
			}
			
			if (this.serverAddress == null)
				return BaseSession.E_FORMAT;
			
			String[] sl = this.serverAddress.split("&");
			// "7&delay:3000" gives serverId 7 and delay 3000. A non-numeric id throws
			// NumberFormatException.
			this.serverId = Integer.parseInt(sl[0]);
			
			for (int i=1; i<sl.length; i++)
			{
				if (sl[i].startsWith("delay:"))
					this.delay = Long.parseLong(sl[i].substring(sl[i].indexOf(":") + 1));
			}
			
			return super.startListening(String.format("rtmp://server:%d/app+stream", this.serverId));
		}
		
		return BaseSession.E_REFUSED;
	}
	
	/**
	 * Stops and removes every pump and returns the stopListening result.
	 */
	public long closeAllStreams()
	{
		long rv = stopListening();
		
		while (!this.servers.isEmpty())
		{
			String key = (String)this.servers.firstKey();
			StreamPump d = (StreamPump) this.servers.remove(key);
			if (d != null)
				d.stop();
		}
		
		this.servers.clear();
		
		return rv;
	}
	
	@Override
	protected Connection createConnection(SocketChannel channel_)
	{
		RtmpPublishSession sio = new RtmpPublishSession();
		sio.server = this;
		sio.eventHandler = this.eventHandler;

		// Shares lock with sendTag, so the cached packets are read consistently. Metadata is
		// copied; the headers are shared by reference.
		synchronized (lock)
		{
			if (this.metaPacket != null)
				sio.metadataPacket = new FlvTag(this.metaPacket);
			if (this.audioHeader != null)
				sio.audioHeaderPacket = this.audioHeader;
			if (this.videoHeader != null)
				sio.videoHeaderPacket = this.videoHeader;
		}
		
		if (sio.openUrl(context, channel_) < 0)
			return null;
		
		// Remembered so the next "server connection added" event can give it its index.
		this.activeClient = sio;
		
		return sio;
	}

	@Override
	protected void onEvent(String op, String code, String desc)
	{
		if (this.eventHandler != null)
		{
			this.eventHandler.VHEvent(op, code, desc);
			if (op == "server init exception" || op == "server connection")
			{
				if (op == "server connection" && code == "added")
				{
					this.eventHandler.VHEvent(op + " " + code + " delay",
						this.requestParams, desc);
					
					if (this.activeClient != null)
					{
						// desc holds a 1-based index and is stored 0-based.
						this.activeClient.connectionIndex = Integer.parseInt(desc) - 1;
						this.activeClient = null;
					}
				}
				else
				{
					this.eventHandler.VHEvent(op + " delay", this.requestParams, code);
				}
			}
		}
		else
			System.out.println(String.format("connection - op: %s, code: %s, desc: %s", op, code, desc));
		
		super.onEvent(op, code, desc);
	}

	@Override
	protected void onConnectionClosed(Connection connection)
	{
		// The pump is only detached. It stays in servers until getOrCreateServer prunes pumps that
		// are no longer alive.
		RtmpPublishSession sio = (RtmpPublishSession)connection;
		sio.server = null;
		
		// Key format "app\name", e.g. "live\cam1".
		String key = String.format("%s\\%s", sio.appName, sio.publishName);
		
		StreamPump d;
		
		synchronized (this.servers)
		{
			d = (StreamPump) this.servers.get(key);
		}

		if (d != null)
		{
			if (this.eventHandler != null)
				this.eventHandler.VHEvent("server connection removed delay",
					this.requestParams, "0");
			d.detach(sio);
		}
		else
		{
			if (this.eventHandler != null)
				this.eventHandler.VHEvent("server connection removed delay",
					this.requestParams, "-1");
		}
	}
	
	protected void releaseServer(String app, String instance)
	{
		String key = String.format("%s\\%s", app, instance);
		
		StreamPump d;
		
		synchronized (this.servers)
		{
			d = (StreamPump) this.servers.get(key);
		}
		
		if (d != null)
			d.setConnection(null);
	}
	
	/**
	 * Returns null when there is no target, or when the pump refuses the connection.
	 */
	protected StreamPump getOrCreateServer(String app, String get, String instance, String[] options, RtmpPublishSession connection)
	{
		if (this.targetAddress == null)
			return null;
		
		String key = String.format("%s\\%s", app, instance);
		
		StreamPump d;
		
		synchronized (this.servers)
		{
			// remove dead servers
			LinkedList zl = null;
			
			for (Map.Entry<String, StreamPump> me: (Set<Map.Entry<String, StreamPump>>)this.servers.entrySet())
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
					this.servers.remove(il.next());
			}
			
			d = (StreamPump) this.servers.get(key);
			if (d == null)
			{
				d = new StreamPump();
				
				d.app = this.targetAddress;
				d.instance = app;
				// app "live" with get "a=1" gives "live?a=1".
				if (get.length() > 0)
					d.instance += "?" + get;
				d.playName = instance;
				
				d.delay = this.delay;
				
				d.logPrefix = this.requestParams;
				d.flashVer = this.authToken;
				d.swfUrl = this.clientKey;
				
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
									d.delay = Integer.parseInt(val);
								} catch (Exception e) {}
							}
						}
					}
				}
				
				d.handler = this.eventHandler;
				d.restart();
				this.servers.put(key, d);
			}
		}
		
		// Called outside the servers lock.
		if (!d.setConnection(connection))
			return null;
		
		return d;
	}
	
	/**
	 * The first metadata tag is only cached; later ones go to playing sessions. Only types 8, 9
	 * and 18 are handled, and the result is always S_OK.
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
					{
						RtmpPublishSession to = (RtmpPublishSession)li.next();
						if (to.isPlaying())
							to.sendMedia(t);
					}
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
				
				// At least two bytes are needed to read the codec and sequence bytes.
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
				{
					RtmpPublishSession to = (RtmpPublishSession)li.next();
					if (to.isPlaying())
						to.sendMedia(t);
				}
			}
		}
		
		return BaseSession.S_OK;
	}
	
	/**
	 * counter starts at 1.
	 */
	public long getStreamId() {
		return counter;
	}

	/**
	 * Listening is driven by connect and closeAllStreams; this returns 0 without acting.
	 */
	public long connectTo(String target)
	{
		return 0;
	}
	
	public long stop() {
		return 0;
	}

	public long getMaxDelay() {
		return -1;
	}

	public void ignoreEvent(String op, String desc)
	{
		
	}

	public void setSink(Callback sink) {
		this.sink = sink;
	}
	
	public String getName()
	{
		return "JSCRCAPDELAYGW";
	}
	
	public void setEventHandler(IVHEventHandler eventHandler) {}
	
	public boolean isReady() {
		return true;
	}
}

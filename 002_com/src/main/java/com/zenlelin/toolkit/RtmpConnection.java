/*
 * Accepts incoming connections, wraps each socket in an RtmpSocketSession and groups those sockets
 * into RtmpSession objects kept in sessions under the key "serverKey\streamName". connect2 parses
 * a spec into a server id, an optional delay and a target name, and these are copied into every
 * session created afterwards. Reads and inserts on the map take its monitor, and removing a socket
 * detaches it from its parent session.
 */
package com.zenlelin.toolkit;

import com.zenlelin.amf.ClientConnection;
import com.zenlelin.amf.ConnectionServer;
import com.zenlelin.amf.RtmpClient;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.nio.channels.SocketChannel;
import java.util.TreeMap;

public class RtmpConnection extends ConnectionServer 
{
	protected String serverSpec = null;
	protected String targetName = null;
	protected int serverId = 0;
	protected long delay = 0;	

	public IVHEventHandler eventHandler = null;
	
	/**
	 * Raw TreeMap from String keys to RtmpSession values.
	 */
	public TreeMap sessions = new TreeMap();
	
		
	public long connect2(String spec)
	{
		disconnect();
		
		if(spec == null)
			return RtmpClient.RESULT_NULL_ARG;
		
		// The regex matches a single literal backslash, so "server:3&delay:500\target:t" yields
		// server id 3, delay 500 and target "t".
		String[] parameters = spec.split("\\\\");
		for(int index = 0; index < parameters.length; index++)
		{
			if(parameters[index].startsWith("server:"))
				serverSpec = parameters[index].substring(parameters[index].indexOf(':') + 1);
			else if(parameters[index].startsWith("target:"))
				targetName = parameters[index].substring(parameters[index].indexOf(':') + 1);
		}
		
		// Both values must be present; otherwise the result is RESULT_BAD_CHANNEL and no connect
		// is attempted.
		if(serverSpec == null || targetName == null)
			return RtmpClient.RESULT_BAD_CHANNEL;
		
		parameters = serverSpec.split("&");			
		serverId = Integer.parseInt(parameters[0]);
		for(int index = 1; index < parameters.length; index++)
		{
			if(parameters[index].startsWith("delay:"))
				delay = Long.parseLong(parameters[index].substring(parameters[index].indexOf(':') + 1));
		}
		
		return connect(String.format("rtmp://server:%d/app+stream", serverId));
	}
	
	
	/**
	 * Returns the result of close after shutting down and removing every session in key order.
	 */
	public long disconnect()
	{
		long result = close();
		
		while(!sessions.isEmpty())
		{
			String key = (String)sessions.firstKey();
			RtmpSession session = (RtmpSession)sessions.remove(key);
			if(session != null)
				session.shutdown();
		}
		sessions.clear();
		
		return result;
	}
	
	
	/**
	 * Returning null when session.connect fails tells the server not to keep the socket.
	 */
	@Override
	protected ClientConnection createConnection(SocketChannel channel) 
	{		
		RtmpSocketSession session = new RtmpSocketSession();
		session.owner = this;
		session.eventHandler = eventHandler;
		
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
	protected void onConnectionRemoved(ClientConnection client) 
	{
		RtmpSocketSession session = (RtmpSocketSession)client;
		session.owner = null;		
		// The parent is found only when appName matches the serverKey used when the session was
		// created.
		String sessionName = String.format("%s\\%s", session.appName, session.streamName);
		RtmpSession parent = null;
		synchronized(sessions)
		{
			parent = (RtmpSession)sessions.get(sessionName);
		}
		if(parent != null)
			parent.removeConnection(session);		
	}

	
	/**
	 * The session is detached from its connection but stays in the map.
	 */
	protected void closeSession(String serverKey, String streamName)
	{
		String key = String.format("%s\\%s", serverKey, streamName);
		RtmpSession session = null;
		synchronized(sessions)
		{
			session = (RtmpSession)sessions.get(key);
		}		
		if(session != null)
			session.attach(null);
	}
	
	
	/**
	 * The session is created and initialized under the map lock, so two callers with the same key
	 * share one instance; the attach is done outside the lock, and the method returns null when
	 * attach refuses, with the session left in the map.
	 */
	protected RtmpSession getOrCreateSession(String serverKey, String streamName, RtmpSocketSession connection)
	{
		String key = String.format("%s\\%s", serverKey, streamName);
		RtmpSession session = null;
		synchronized(sessions)
		{
			session = (RtmpSession)sessions.get(key);
			if(session == null)
			{
				session = new RtmpSession();
				session.targetName = targetName;
				session.serverKey = serverKey;
				session.streamName = streamName;
				session.delay = delay;
				session.eventHandler = eventHandler;
				session.initialize();
				sessions.put(key, session);
			}			
		}		
		if(!session.attach(connection))
			session = null;
		
		return session;
	}
}

package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.toolkit.engine.LicenseManager;
import com.zenlelin.toolkit.util.IVHEventHandler;

/**
 * One RTMP target of an RtspSession, keyed by its endpoint. A target "rtmp://server:PORT/..." is
 * the built-in server that players connect to; any other RTMP URL ("rtmp://host/app+stream") is
 * published to. The flags tell RtspSession which headers and frames this target has had.
 */
public class ChannelSession
{
	public String source;
	public String endpoint;
	
	public RemoteClient remoteClient = null;
	public LocalServer localServer = null;
	
	public boolean metadataSent = false;
	public boolean audioConfigSent = false;
	public boolean videoConfigSent = false;
	public boolean keyframeSent = false;
	
	public int toolkitFlags = 0;
	
	/**
	 * The publisher as RtspSession asks it: connected once its stream is published, so the
	 * metadata goes out with the stream's number.
	 */
	public static class RemoteClient extends RtmpPublisher
	{
		public boolean isConnected()
		{
			return isPublished();
		}
	}
	
	/**
	 * The built-in server as RtspSession writes to it. It keeps the codec headers for new players
	 * itself, so headers and frames go the same way.
	 */
	public static class LocalServer extends MiniCaptureSession
	{
		public long write(CVHAMF frame, long timestamp)
		{
			return write(frame);
		}
		
		public long writeConfig(CVHAMF frame, long timestamp, boolean header)
		{
			return write(frame);
		}
	}
	
	/**
	 * A zero policy result leaves the session with neither a client nor a server, so nothing is
	 * sent to the endpoint.
	 */
	public ChannelSession(String source, String endpoint, IVHEventHandler eventHandler)
	{
		this.source =  source;
		this.endpoint =  endpoint;
		
		toolkitFlags =  LicenseManager.getInstance().getPolicy().getRemotePermission(source, endpoint);
		if(toolkitFlags==0)
		{
			return;
		}
		
		if(endpoint.indexOf("://server/")>0 || endpoint.indexOf("://server:")>0)
		{
			localServer =  new LocalServer();
			localServer.setEventHandler(eventHandler);
			localServer.openStream(endpoint);
		}
		else
		{
			remoteClient =  new RemoteClient();
			remoteClient.setEventHandler(eventHandler);
			remoteClient.connect2(endpoint);
		}
	}
	
	public void close()
	{
		if(remoteClient!=null)
		{
			remoteClient.stopPublishing();
			remoteClient =  null;
		}
		if(localServer!=null)
		{
			localServer.stopStream();
			localServer =  null;
		}
	}
}

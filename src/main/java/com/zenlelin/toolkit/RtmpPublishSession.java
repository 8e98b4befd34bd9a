package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.CVHAMFData.VHAMFDataValueType;
import com.zenlelin.rtmp.CVHAMFInvoke;
import com.zenlelin.rtmp.RtmpConnection;
import com.zenlelin.toolkit.permission.PermissionManager;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

public class RtmpPublishSession extends RtmpConnection
{
	public DelayGateway server = null;
	public DelayFrameEntry streamSink = null;
	public IVHEventHandler eventHandler = null;
	public int delayIndex = 0;
	
	private double transactionId = 0;
	private long streamId = 0;
	public String appName = "";
	public String publishName = "";
	public String connectParams = "";
	public LinkedList gatewayParams = new LinkedList();
	
	protected String streamPath;
	protected String streamKey;
	protected long requestedOffset = -1;
	protected boolean playing = false;
	protected long timestampBase = 0;
	protected boolean timestampInitialized = false;
	protected boolean videoKeyReceived = false;
	
	public CVHAMF metadataPacket = null;
	public CVHAMF audioHeaderPacket = null;
	public CVHAMF videoHeaderPacket = null;
	
	/**
	 * Expects "gateway+key": for "gw1+abc" the key is "abc" and the channel opens to "gw1". A
	 * leading "+" passes an empty gateway name on.
	 */
	public long openStream(String streamPath, SocketChannel localChannel)
	{
		if (streamPath == null) {
			return ERROR_NULL_ARGUMENT;
		}
		
		// Closes any earlier connection first. This happens even when the path is then rejected as
		// invalid.
		initSession();
		
		this.streamPath = streamPath;

		int offset1 = streamPath.indexOf("+");
		if (offset1 < 0) {
			return ERROR_INVALID_ARGUMENT;
		}
		
		// true stream key = remainder after gateway session URI
		streamKey = this.streamPath.substring(offset1 + 1);
		if (this.streamKey.length() <= 0) {
			return ERROR_INVALID_ARGUMENT;
		}
	    
	    // Clears per-stream timing, so the first audio frame or video keyframe after reopening
	    // sets a new timestamp base.
	    requestedOffset = -1;
	    timestampBase = 0;
	    timestampInitialized = false;
	    videoKeyReceived = false;

	    String gwName = streamPath.substring(0, offset1);
	    return openChannel(gwName, localChannel, true);
	}
	
	public long initSession()
	{
		return closeConnection();
	}
	
	@Override
	protected long handleMessage(CVHAMF msg)
	{
		// Base handling runs first, and its negative result is returned as is. m_bHandled starts
		// true and is cleared only for commands this class does not take.
		long hr = super.handleMessage(msg);
		if (hr < 0) {
			return hr;
		}
		
		hr = RESULT_OK;
		msg.m_bHandled = true;
		// Type 20 is an RTMP AMF0 command: a name string, then a numeric transaction id, then
		// arguments.
		if (msg.m_bType == 20)
		{
			CVHAMFInvoke invoke = new CVHAMFInvoke();
			if ((hr = invoke.loadData(msg.m_data)) < 0) {
				return hr;
			}
			
			// Commands without a string name and numeric id are ignored and still marked handled.
			if (invoke.m_array.size() < 2 || invoke.m_array.get(0).m_eType != CVHAMFData.VHAMFDataValueType.ValString || invoke.m_array.get(1).m_eType != CVHAMFData.VHAMFDataValueType.ValNumber) {
				return RESULT_OK;
			}
			
			if (invoke.m_array.get(0).m_csVal.compareTo("connect") == 0)
			{
				if (invoke.m_array.size() >= 3 && invoke.m_array.get(2).m_eType == CVHAMFData.VHAMFDataValueType.ValObject)
				{
					CVHAMFData appNameValue = invoke.m_array.get(2).findName("app");
					if (appNameValue != null) {
						appName = appNameValue.m_csVal;
					}
				}
				
				// Arguments after the command object are split. "gw_" values are kept as a list,
				// and the rest are joined with "&". For example, "a=1", "gw_x", "b=2" gives
				// "a=1&b=2" and ["gw_x"].
				for (int index = 3; index < invoke.m_array.size(); index ++)
				{
					CVHAMFData nextValue = invoke.m_array.get(index);
					if (nextValue.m_csVal.length() > 0)
					{
						if (nextValue.m_csVal.startsWith("gw_")) {
							gatewayParams.add(nextValue.m_csVal);
						}
						else {
							if (connectParams.length() > 0) {
								connectParams += "&"; 
							}
							connectParams += nextValue.m_csVal;
						}
					}
				}
				
				// No reply to connect is sent here. The _result goes out once the peer sends type
				// 5, and it reuses the transaction id saved below. Without an app name, the id is
				// not saved and the message is left unhandled.
				if (appName.length() > 0)
				{
					// send window acknowledgement packet
					CVHAMF ackMsg = new CVHAMF(2, 0, (short) (5), 0);
					ackMsg.m_data = ByteBuffer.allocate(4);
					ackMsg.m_data.order(ByteOrder.BIG_ENDIAN);
					// The window acknowledgement size and peer bandwidth are 2500000 bytes each.
					// Limit type 2 on the bandwidth message is "dynamic".
					ackMsg.m_data.putInt(2500000);
					processPacket(ackMsg);

					// send peer bandwidth message
					CVHAMF bandMsg = new CVHAMF(2, 0, (short) (6), 0);
					bandMsg.m_data = ByteBuffer.allocate(5);
					bandMsg.m_data.order(ByteOrder.BIG_ENDIAN);
					bandMsg.m_data.putInt(2500000);
					bandMsg.m_data.put((byte) 2);
					processPacket(bandMsg);

					transactionId = invoke.m_array.get(1).m_numVal;
				}
				else {
					msg.m_bHandled = false;
				}
			}
			else if (invoke.m_array.get(0).m_csVal.compareTo("releaseStream") == 0)
			{
				if (invoke.m_array.size() >= 4 && invoke.m_array.get(3).m_eType == CVHAMFData.VHAMFDataValueType.ValString)
				{
					String streamPath = invoke.m_array.get(3).m_csVal;
					server.releaseStream(appName, streamPath);
				}
				
				// _result response
				CVHAMFInvoke respInvoke = new CVHAMFInvoke();
				respInvoke.m_array.add(new CVHAMFData("_result"));
				respInvoke.m_array.add(invoke.m_array.get(1));
				respInvoke.m_array.add(new CVHAMFData(VHAMFDataValueType.ValNull));
				respInvoke.m_array.add(new CVHAMFData(VHAMFDataValueType.ValNull));
				CVHAMF respMsg = new CVHAMF(3, 0, (short) 20, 0);
				respMsg.m_data = respInvoke.storeData();
				processPacket(respMsg);
			}
			else if (invoke.m_array.get(0).m_csVal.compareTo("FCPublish") == 0)
			{

				// _result response
				CVHAMFInvoke respInvoke = new CVHAMFInvoke();
				respInvoke.m_array.add(new CVHAMFData("_result"));
				respInvoke.m_array.add(invoke.m_array.get(1));
				respInvoke.m_array.add(new CVHAMFData(VHAMFDataValueType.ValNull));
				respInvoke.m_array.add(new CVHAMFData(VHAMFDataValueType.ValNull));
				CVHAMF respMsg = new CVHAMF(3, 0, (short) 20, 0);
				respMsg.m_data = respInvoke.storeData();
				processPacket(respMsg);
			}
			else if (invoke.m_array.get(0).m_csVal.compareTo("createStream") == 0)
			{
				// send response
				CVHAMFInvoke respInvoke = new CVHAMFInvoke();
				// Only the first createStream gets an id, which is always 1. Later calls get
				// _error with no id.
				respInvoke.m_array.add(new CVHAMFData((streamId == 0 ? "_result" : "_error")));
				respInvoke.m_array.add(invoke.m_array.get(1));
				respInvoke.m_array.add(new CVHAMFData(VHAMFDataValueType.ValNull));
				if (streamId == 0)
				{
					streamId = 1;
					respInvoke.m_array.add(new CVHAMFData(streamId));
				}
				
				CVHAMF respMsg = new CVHAMF(3, 0, (short) 20, 0);
				respMsg.m_data = respInvoke.storeData();
				processPacket(respMsg);
			}
			else if (invoke.m_array.get(0).m_csVal.compareTo("publish") == 0 && streamId > 0 && msg.m_dwStreamN == streamId)
			{
				String publishName = "";
				boolean success = true;
				if (invoke.m_array.size() >= 4 && invoke.m_array.get(3).m_eType == CVHAMFData.VHAMFDataValueType.ValString) {
					publishName = invoke.m_array.get(3).m_csVal;
				}
				
				// Refused if this session already published, or if the name is empty.
				if (this.publishName.length() > 0) {
					success = false;
				}
				if (publishName.length() == 0) {
					success = false;
				}
				
				// With no stream target, no publisher is opened and the publish still reports
				// success.
				if (success && server.streamTarget != null)
				{
					streamSink = server.openPublisher(appName, connectParams, publishName, (String[]) gatewayParams.toArray(new String[gatewayParams.size()]), this);
					if (streamSink == null) {
						success = false;
					}
				}
				
				// send status message
				CVHAMFInvoke respInvoke = new CVHAMFInvoke();
				respInvoke.m_array.add(new CVHAMFData("onStatus"));
				respInvoke.m_array.add(new CVHAMFData(nextTransactionId()));
				respInvoke.m_array.add(new CVHAMFData(VHAMFDataValueType.ValNull));
				CVHAMFData argInfo = new CVHAMFData(VHAMFDataValueType.ValObject);
				argInfo.m_array.add(new CVHAMFData("status", "level"));
				if (success) {
					argInfo.m_array.add(new CVHAMFData("NetStream.Publish.Start", "code"));
				}
				else {
					argInfo.m_array.add(new CVHAMFData("NetStream.Publish.Badname", "code"));
				}
				argInfo.m_array.add(new CVHAMFData("", "description"));
				argInfo.m_array.add(new CVHAMFData(publishName, "details"));
				argInfo.m_array.add(new CVHAMFData(streamId, "clientid"));
				respInvoke.m_array.add(argInfo);
				
				// The status message is sent on the publish stream, not on stream 0.
				CVHAMF respMsg = new CVHAMF(3, 0, (short) 20, streamId);
				respMsg.m_data = respInvoke.storeData();
				processPacket(respMsg);
				
				// The name is stored only on success, which makes a second publish fail with
				// Badname.
				if (success) {
					this.publishName = publishName;
				}
			}
			else if (invoke.m_array.get(0).m_csVal.compareTo("closeStream") == 0 && streamId > 0 && msg.m_dwStreamN == streamId)
			{
				// Detaches the sink. publishName is left as is here, so a publish after this is
				// still refused.
				if (streamSink != null)
				{
					streamSink.removeSession(this);
					streamSink = null;
				}
			}
			else if (invoke.m_array.get(0).m_csVal.compareTo("play") == 0 && streamId > 0 && msg.m_dwStreamN == streamId)
			{
				boolean isPlaying = true;
				// playing is read and written under stateLock because isPlaying reads it from
				// other threads.
				synchronized (stateLock) {
					isPlaying = playing;
				}
			
				if (!isPlaying)
				{
					if (invoke.m_array.size() >= 4 && invoke.m_array.get(2).m_eType == CVHAMFData.VHAMFDataValueType.ValNull && invoke.m_array.get(3).m_eType == CVHAMFData.VHAMFDataValueType.ValString)
					{
						// Reset so the new player gets no video before a keyframe, and timestamps
						// restart from zero.
						timestampInitialized = false;
						videoKeyReceived = false;
						String streamName = invoke.m_array.get(3).m_csVal;
			
						// send stream begin packet 
				        CVHAMF streamBeginMsg = new CVHAMF(2, 0, (short) 4, 0);
						// User control event 0 (Stream Begin) for stream id 1. This is the only id
						// createStream hands out.
						streamBeginMsg.m_data = ByteBuffer.allocate(6);
						streamBeginMsg.m_data.order(ByteOrder.BIG_ENDIAN);
						streamBeginMsg.m_data.put((byte) 0);
						streamBeginMsg.m_data.put((byte) 0);
						streamBeginMsg.m_data.put((byte) 0);
						streamBeginMsg.m_data.put((byte) 0);
						streamBeginMsg.m_data.put((byte) 0);
						streamBeginMsg.m_data.put((byte) 1);
						processPacket(streamBeginMsg);

						// send reset status message
						CVHAMFInvoke resetInvoke = new CVHAMFInvoke();
						resetInvoke.m_array.add(new CVHAMFData("onStatus"));
						resetInvoke.m_array.add(new CVHAMFData(0.0));
						resetInvoke.m_array.add(new CVHAMFData(VHAMFDataValueType.ValNull));
						CVHAMFData resetArgInfo = new CVHAMFData(VHAMFDataValueType.ValObject);
						resetArgInfo.m_array.add(new CVHAMFData("status", "level"));
						resetArgInfo.m_array.add(new CVHAMFData("NetStream.Play.Reset", "code"));
						resetArgInfo.m_array.add(new CVHAMFData("Playing and resetting " + streamName + "." , "description"));
						resetInvoke.m_array.add(resetArgInfo);
						CVHAMF resetMsg = new CVHAMF(4, 0, (short) 20, msg.m_dwStreamN);
						resetMsg.m_data = resetInvoke.storeData();
						processPacket(resetMsg);

						// send start message
						CVHAMFInvoke startInvoke = new CVHAMFInvoke();
						startInvoke.m_array.add(new CVHAMFData("onStatus"));
						startInvoke.m_array.add(new CVHAMFData(0.0));
						startInvoke.m_array.add(new CVHAMFData(VHAMFDataValueType.ValNull));
						CVHAMFData startArgInfo = new CVHAMFData(VHAMFDataValueType.ValObject);
						startArgInfo.m_array.add(new CVHAMFData("status", "level"));
						startArgInfo.m_array.add(new CVHAMFData("NetStream.Play.Start", "code"));
						startArgInfo.m_array.add(new CVHAMFData("Started playing " + streamName + "." , "description"));
						startArgInfo.m_array.add(new CVHAMFData(false, "isFastPlay"));
						startInvoke.m_array.add(startArgInfo);
						CVHAMF startMsg = new CVHAMF(4, 0, (short) 20, msg.m_dwStreamN);
						startMsg.m_data = startInvoke.storeData();
						processPacket(startMsg);

						// send data start message
						CVHAMFInvoke dataStartInvoke = new CVHAMFInvoke();
						dataStartInvoke.m_array.add(new CVHAMFData("onStatus"));
						CVHAMFData dataStartArgInfo = new CVHAMFData(VHAMFDataValueType.ValObject);
						dataStartArgInfo.m_array.add(new CVHAMFData("NetStream.Data.Start", "code"));
						dataStartInvoke.m_array.add(dataStartArgInfo);
						CVHAMF dataStartMsg = new CVHAMF(4, 0, (short) 18, msg.m_dwStreamN);
						dataStartMsg.m_data = dataStartInvoke.storeData();
						processPacket(dataStartMsg);

						// send metadata, audio header, video header if available
						if (metadataPacket != null)
						{
							CVHAMF metadataCopy = new CVHAMF(metadataPacket);
							metadataCopy.m_dwStreamN = streamId;
							processPacket(metadataCopy);
						}
						if (audioHeaderPacket != null)
						{
							CVHAMF audioHeaderCopy = new CVHAMF(audioHeaderPacket);
							audioHeaderCopy.m_dwStreamN = streamId;
							processPacket(audioHeaderCopy);
						}
						if (videoHeaderPacket != null)
						{
							CVHAMF videoHeaderCopy = new CVHAMF(videoHeaderPacket);
							videoHeaderCopy.m_dwStreamN = streamId;
							processPacket(videoHeaderCopy);
						}
			
						// The flag is set only after everything above has been queued.
						synchronized (stateLock) {
							playing = true;
						}
					}
				} // playing
			} // play
			else {
				msg.m_bHandled = false;
			}
		} // invoke
		else if (msg.m_bType == 5)
		{
			// Type 5 is the peer's window acknowledgement size. This replies with Stream Begin for
			// stream 0, then the deferred connect _result, then onBWDone.
			CVHAMF windowAckMsg = new CVHAMF(2, 0, (short) (4), 0);
			windowAckMsg.m_data = ByteBuffer.allocate(6);
			windowAckMsg.m_data.order(ByteOrder.BIG_ENDIAN);
			windowAckMsg.m_data.put((byte) 0);
			windowAckMsg.m_data.put((byte) 0);
			windowAckMsg.m_data.put((byte) 0);
			windowAckMsg.m_data.put((byte) 0);
			windowAckMsg.m_data.put((byte) 0);
			windowAckMsg.m_data.put((byte) 0);
			processPacket(windowAckMsg);

			CVHAMFInvoke connectedInvoke = new CVHAMFInvoke();
			connectedInvoke.m_array.add(new CVHAMFData("_result"));
			connectedInvoke.m_array.add(new CVHAMFData(transactionId));
			
			CVHAMFData infoObj = new CVHAMFData(VHAMFDataValueType.ValObject);
			infoObj.m_array.add(new CVHAMFData("FMS/3,0,1,123", "fmsVer"));
			infoObj.m_array.add(new CVHAMFData(31.0, "capabilities"));

			CVHAMFData resultObj = new CVHAMFData(VHAMFDataValueType.ValObject);
			resultObj.m_array.add(new CVHAMFData("status", "level"));
			resultObj.m_array.add(new CVHAMFData("NetConnection.Connect.Success", "code"));
			resultObj.m_array.add(new CVHAMFData("Connection succeeded.", "description"));
			resultObj.m_array.add(new CVHAMFData(0.0, "objectEncoding"));

			connectedInvoke.m_array.add(infoObj);
			connectedInvoke.m_array.add(resultObj);
			CVHAMF connectedMsg = new CVHAMF(3, 0, (short) 20, 0);
			connectedMsg.m_data = connectedInvoke.storeData();
			processPacket(connectedMsg);

			CVHAMFInvoke bwDoneInvoke = new CVHAMFInvoke();
			bwDoneInvoke.m_array.add(new CVHAMFData("onBWDone"));
			bwDoneInvoke.m_array.add(new CVHAMFData(0.0));
			bwDoneInvoke.m_array.add(new CVHAMFData(VHAMFDataValueType.ValNull));
			CVHAMF bwDoneMsg = new CVHAMF(3, 0, (short) 20, 0);
			bwDoneMsg.m_data = bwDoneInvoke.storeData();
			processPacket(bwDoneMsg);
		}
		else if (msg.m_bType == 18 || msg.m_bType == 9 || msg.m_bType == 8)
		{
			boolean messageSent = false;
			// && binds tighter than ||. Media is taken either on this session's publish stream
			// when both a sink and a target exist, or from any stream when neither exists.
			if (streamId > 0 && msg.m_dwStreamN == streamId && streamSink != null && server.streamTarget != null ||
				streamSink == null && server.streamTarget == null)
			{
				if (streamSink != null) {
					messageSent = streamSink.deliverPacket(this, msg);
				}
				server.dispatchPacket(msg);
				
				// With no sink and no target, dispatching alone counts as delivered.
				if (streamSink == null && server.streamTarget == null) {
					messageSent = true;
				}
			}
				
			if (!messageSent) {
				synchronized (stateLock) {
					packetDropped = true;
				}
			}
		}
		
		return RESULT_OK;
	}

	@Override
	protected long processPacket(CVHAMF pkt)
	{
		return super.processPacket(pkt);
	}

	@Override
	protected void reportEvent(String op, String code, String desc)
	{
		if (eventHandler != null)
		{
			eventHandler.VHEvent(op, code, desc);
			
			// Index 0 adds no suffix: "connection delayConn" versus "connection delayConn2".
			String eventId = (delayIndex == 0 ? "" : Integer.toString(delayIndex));
			if (code == "bandwidthusage") {
				eventHandler.VHEvent("bandwidthusage delayConn" + eventId, server.gatewayName, desc);
			}
			else if (op == "connection" && (code == "close" || code == "open")) {
				eventHandler.VHEvent("connection delayConn" + eventId, server.gatewayName, code);
			}
		}
		else if (op == null) {
			System.out.println(String.format("%s %s", code, desc));
		}
		else {
			System.out.println(String.format("connection - op: %s, code: %s, desc: %s", op, code, desc));
		}
		
		super.reportEvent(op, code, desc);
	}

	public boolean isPlaying()
	{
		boolean isPlaying = false;
		synchronized (stateLock) {
			isPlaying = playing;
		}
		
		return isPlaying;
	}
	
	public long sendMediaPacket(CVHAMF msg)
	{
		// make sure it's audio/video/data
		if (msg.m_bType == 18) {
			if (!timestampInitialized) {
				return RESULT_SKIPPED;
			}
		}
		else if (msg.m_bType == 9 || msg.m_bType == 8)
		{
			// The high nibble of the first video byte is the frame type, and 0x10 is a keyframe.
			// Inter frames before the first keyframe are dropped.
			if (msg.m_bType == 9 && (msg.m_data.get(0) & 0xF0) != 0x10 && !videoKeyReceived) {
				return RESULT_SKIPPED;
			}
			
			// The first accepted audio or video frame fixes the base. Audio can set it before any
			// keyframe arrives.
			if (!timestampInitialized) {
				timestampBase = msg.m_dwTimestamp;
				timestampInitialized = true;
			}
			
			if (msg.m_dwTimestamp < timestampBase) {
				return RESULT_SKIPPED;
			}
			
			if (msg.m_bType == 9) {
				videoKeyReceived = true;
			}
		}
		else {
			return RESULT_SKIPPED;
		}

		CVHAMF outMsg = new CVHAMF(msg);
		outMsg.m_lNo = 4;
		// Rebased to the first frame: with base 5000, a frame at 5040 is sent at 40. The stream id
		// is forced to this session's.
		outMsg.m_dwTimestamp -= timestampBase;
		outMsg.m_dwStreamN = streamId;
			
		if (outMsg.m_dwTimestamp < 0) {
			return RESULT_SKIPPED;
		}
		
		return processPacket(outMsg);
	}

    /*
     * Asks the permission policy before opening the channel. A positive
     * result with bit 2 set only allows site-local or loopback peers.
     */
	@Override
	public long openChannel(String ipAddress, SocketChannel socketChannel, boolean blocking)
	{
    	PermissionManager manager = PermissionManager.getInstance();
    	int permScore = manager.getPolicy().checkConnection(ipAddress, socketChannel, blocking);
    	if(permScore > 0)
    	{
    		// getInetAddress is the remote peer. socketChannel must be non-null when bit 2 is set.
    		if((permScore & 2) == 2)
    		{
    			InetAddress ipAddress1 = socketChannel.socket().getInetAddress();
    			if(		(!ipAddress1.isSiteLocalAddress())		&&
    					(!ipAddress1.isLoopbackAddress())){
    				return ERROR_ACCESS_DENIED;
    			}
    		}
    		return super.openChannel(ipAddress, socketChannel, blocking);
    	}
		// A score of zero or below always denies.
		return ERROR_ACCESS_DENIED;
	}
}

/*
 * Runs the server side of an RTMP publish connection. onMessage answers the client's connect,
 * releaseStream, FCPublish, createStream, publish, closeStream and play commands with AMF replies,
 * and routes incoming audio, video and metadata to a StreamPump taken from the DelayGateway, to
 * the gateway's forward, or to both. The same session can also act as a player: sendMedia rebases
 * timestamps on the first audio or video tag it accepts and holds back video until a key frame
 * arrives. openUrl must run first, because it splits the url and resets the timing state before
 * openImpl checks access. The playing flag and the base class's deliveryFailed flag are only
 * touched while holding lock.
 */
package com.zenlelin.toolkit;

import com.zenlelin.rtmp.AmfBody;
import com.zenlelin.rtmp.AmfType;
import com.zenlelin.rtmp.AmfValue;
import com.zenlelin.rtmp.BaseSession;
import com.zenlelin.rtmp.FlvTag;
import com.zenlelin.toolkit.access.ConnectionRouter;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

// represents an RTMP publish session initiated by some source
public class RtmpPublishSession extends BaseSession
{
	/**
	 * onMessage and onEvent use this gateway without a null check, so it must be set before any
	 * releaseStream, publish, media message or connection event arrives.
	 */
	public DelayGateway server = null;
	/**
	 * Set by a valid publish when the gateway has a target address, and cleared by closeStream
	 * after detaching this session.
	 */
	public StreamPump publishedStream = null;
	// event handler notified of connection events
	public IVHEventHandler eventHandler = null;
	// index appended to the delayConn event names, 0 for none
	public int delayIndex = 0;
	/**
	 * Stored when connect is received and echoed later in the connect _result, which is only sent
	 * once the client's type 5 message arrives.
	 */
	private double connectTransactionId = 0;
	/**
	 * Stays 0 until the first createStream, then becomes 1; every later createStream gets _error,
	 * so a session carries at most one stream.
	 */
	private long streamId = 0;
	
	protected String url;
	protected String urlParams;
	/**
	 * Connect arguments that start with "gw_"; publish passes them to getOrCreateServer as a
	 * String array.
	 */
	public LinkedList gatewayIds = new LinkedList();
	protected long startTimestamp = -1;
	public String appName = "";
	public String publishName = "";
	/**
	 * All other non-empty connect arguments joined with "&"; for example "x=1" then "y=2" gives
	 * "x=1&y=2".
	 */
	public String connectParams = "";
	/**
	 * Becomes true only after the full play reply has been sent, so later play commands are
	 * ignored.
	 */
	protected boolean playing = false;
	/**
	 * The timestamp that sendMedia subtracts from every tag; it is valid only while
	 * hasBaseTimestamp is true.
	 */
	protected long baseTimestamp = 0;
	protected boolean hasBaseTimestamp = false;
	protected boolean keyFrameSeen = false;
			
	/**
	 * When these are set, play resends them on the session's stream before sendMedia forwards live
	 * tags.
	 */
	public FlvTag metadataPacket = null;
	public FlvTag audioHeaderPacket = null;
	public FlvTag videoHeaderPacket = null;
	
	// opens the session from a url of the form "<address>+<client parameters>"
	public long openUrl(String url, SocketChannel channel)
	{
		// null url
		if (url == null)
			return ERR_NULL_URL;

		// Closes any earlier connection so the session can be reused for a new url.
		reset();

		this.url = url;

		// look for client parameters
		int paramsLoc = url.indexOf("+");
		if (paramsLoc < 0)
			return ERR_BAD_URL;

		// save client parameters and strip off from url string
		urlParams = this.url.substring(paramsLoc+1);
		if (urlParams.length() <= 0)
			return ERR_BAD_URL;
		
		// Clears the rebasing state so sendMedia starts a fresh timeline for the new connection.
		startTimestamp = -1;
		baseTimestamp = 0;
		hasBaseTimestamp = false;
		keyFrameSeen = false;
		
		// Only the part before "+" reaches openImpl, where the access check runs.
		return openImpl(this.url.substring(0, paramsLoc), channel, true);
	}

	// closes the current connection of the session
	public long reset()
	{
		return closeConnection();
	}
	
	// base class override
	@Override
	protected long onMessage(FlvTag tag)
	{
		// The base class parses the message first; any negative status stops processing here.
		long status = super.onMessage(tag);
		if (status < 0)
			return status;

		// Assumed handled; branches that do not recognise the command set it back to false.
		tag.handled = true;
		
		if (tag.type == 20) {

			AmfBody amfBody = new AmfBody();
			status = amfBody.decode(tag.payload);
			if (status < 0)
				return status;

			// Commands without a string name followed by a numeric transaction id are dropped
			// silently but still count as handled.
			if (amfBody.values.size() < 2 || 
				((AmfValue)amfBody.values.get(0)).type != AmfType.ValString || 
				((AmfValue)amfBody.values.get(1)).type != AmfType.ValNumber) {
				
				return STATUS_OK;
			}
			
			if (((AmfValue)amfBody.values.get(0)).text.compareTo("connect") == 0) {
				
				if (amfBody.values.size() >= 3 && 
					((AmfValue)amfBody.values.get(2)).type == AmfType.ValObject) {
					
					// The application name is read from the command object, which is the third
					// value.
					AmfValue v = ((AmfValue)amfBody.values.get(2)).findProperty("app");
					if (v != null)
						appName = v.text;
				} 
				
				// store connect params
				
				for (int i = 3; i < amfBody.values.size(); i++) {
					AmfValue v = (AmfValue)amfBody.values.get(i);
					
					if (v.text.length() > 0) {
						if (v.text.startsWith("gw_"))
							gatewayIds.add(v.text);
						else {
							if (connectParams.length() > 0)
								connectParams += "&";
							connectParams += v.text;
						}
					}					
				}
				
				// The window and bandwidth messages go out and the transaction id is kept only
				// when an app name was found; otherwise the connect is left unhandled.
				if (appName.length() > 0) {
					
					// sending WindowAckSize
					FlvTag ackTag = new FlvTag(2, 0, (short)5, 0);
					ackTag.payload = ByteBuffer.allocate(4);
					ackTag.payload.order(ByteOrder.BIG_ENDIAN);
					ackTag.payload.putInt(2500000);
					this.send(ackTag);
					
					// sending SetPeerBandwidth
					FlvTag bandTag = new FlvTag(2, 0, (short)6, 0);
					bandTag.payload = ByteBuffer.allocate(5);
					bandTag.payload.order(ByteOrder.BIG_ENDIAN);
					bandTag.payload.putInt(2500000);
					bandTag.payload.put((byte)0x2);
					this.send(bandTag);

					connectTransactionId = ((AmfValue)amfBody.values.get(1)).number;
				}
				else
					tag.handled = false;
			}
			else if (((AmfValue)amfBody.values.get(0)).text.compareTo("releaseStream") == 0) {

				if (amfBody.values.size() >= 4 && 
					((AmfValue)amfBody.values.get(3)).type == AmfType.ValString) {
					String streamName = ((AmfValue)amfBody.values.get(3)).text;
					
					// The gateway is told about the released stream only when a string name is
					// present, but the _result reply is sent in either case.
					server.releaseStream(appName, streamName);
				}
				
				AmfBody respBody = new AmfBody();
				respBody.values.add(new AmfValue("_result"));
				// The client's transaction id is echoed so the client can match the reply to its
				// request.
				respBody.values.add((AmfValue)amfBody.values.get(1));
				respBody.values.add(new AmfValue(AmfType.ValNull));
				respBody.values.add(new AmfValue(AmfType.ValNull));
				
				FlvTag resultTag = new FlvTag(3, 0, (short)20, 0);
				resultTag.payload = respBody.encode();
				this.send(resultTag);
			}
			else if (((AmfValue)amfBody.values.get(0)).text.compareTo("FCPublish") == 0) {
				
				AmfBody respBody = new AmfBody();
				respBody.values.add(new AmfValue("_result"));
				respBody.values.add((AmfValue)amfBody.values.get(1));
				respBody.values.add(new AmfValue(AmfType.ValNull));
				respBody.values.add(new AmfValue(AmfType.ValNull));
				
				FlvTag resultTag = new FlvTag(3, 0, (short)20, 0);
				resultTag.payload = respBody.encode();
				this.send(resultTag);
			}
			else if (((AmfValue)amfBody.values.get(0)).text.compareTo("createStream") == 0) {
				
				AmfBody respBody = new AmfBody();
				// The first createStream succeeds with stream id 1; any later one receives _error
				// and no id.
				respBody.values.add(new AmfValue(streamId == 0 ? "_result" : "_error"));
				respBody.values.add((AmfValue)amfBody.values.get(1));
				respBody.values.add(new AmfValue(AmfType.ValNull));
				
				if (streamId == 0) {
					streamId = 1;
					respBody.values.add(new AmfValue(streamId));
				}
				
				FlvTag resultTag = new FlvTag(3, 0, (short)20, 0);
				resultTag.payload = respBody.encode();
				this.send(resultTag);
			}
			else if (((AmfValue)amfBody.values.get(0)).text.compareTo("publish") == 0 &&
					streamId > 0 && 
					tag.streamId == streamId) {
				
				String streamName = "";
				boolean validated = true;
				
				// try to retrieve streamName
				if (amfBody.values.size() >= 4 && 
					((AmfValue)amfBody.values.get(3)).type == AmfType.ValString) {
					streamName = ((AmfValue)amfBody.values.get(3)).text;
				}

				// already publishing, treat this as illegal
				if (this.publishName.length() > 0)
					validated = false;
				
				// failed to retrieve a streamName
				if (streamName.length() == 0)
					validated = false;
				
				// When the gateway has no target address, publishedStream stays null and the
				// publish is still accepted; media then takes the forward-only path below.
				if (validated && server.targetAddress != null) {
					
					// grab the publish stream from gateway
					publishedStream = server.getOrCreateServer(appName, connectParams, streamName, (String[])gatewayIds.toArray(new String[gatewayIds.size()]), this);
					if (publishedStream == null)
						validated = false;
				}
				
				// respond to client
				AmfBody respBody = new AmfBody();
				
				respBody.values.add(new AmfValue("onStatus"));
				// The onStatus reply uses a fresh transaction id from the session, not the
				// client's.
				respBody.values.add(new AmfValue(this.nextTransactionId()));
				respBody.values.add(new AmfValue(AmfType.ValNull));
				
				AmfValue v = new AmfValue(AmfType.ValObject);
				
				v.properties.add(new AmfValue("status", "level"));
				
				if (validated)
					v.properties.add(new AmfValue("NetStream.Publish.Start", "code"));
				else
					v.properties.add(new AmfValue("NetStream.Publish.Badname", "code"));

				v.properties.add(new AmfValue("", "description"));
				v.properties.add(new AmfValue(streamName, "details"));
				v.properties.add(new AmfValue(streamId, "clientid"));
				
				respBody.values.add(v);

				// compose response
				
				FlvTag resultTag = new FlvTag(3, 0, (short)20, streamId);
				resultTag.payload = respBody.encode();
				this.send(resultTag);

				// publishName is recorded only on success, and that is what causes the later
				// rejections above.
				if (validated)
					publishName = streamName;
			}
			else if (((AmfValue)amfBody.values.get(0)).text.compareTo("closeStream") == 0 &&
					streamId > 0 && 
					tag.streamId == streamId) {

				if (publishedStream != null) {
					
					// The session detaches from the pump before dropping the reference, so the
					// pump no longer holds it.
					publishedStream.detach(this);
					publishedStream = null;
				}
			}
			else if (((AmfValue)amfBody.values.get(0)).text.compareTo("play") == 0 &&
					streamId > 0 &&
					tag.streamId == streamId) {

				// A session that is already playing ignores repeated play commands.
				synchronized (lock) {
					if (playing)
						return STATUS_OK;
				}
				
				// validate that the command object is null and the stream name is of type string
				if (amfBody.values.size() < 4 ||
					((AmfValue)amfBody.values.get(2)).type != AmfType.ValNull || ((AmfValue)amfBody.values.get(3)).type != AmfType.ValString)
					return STATUS_OK;

				// Clears the rebasing state so the new player's timeline starts at its first
				// accepted media tag.
				hasBaseTimestamp = false;
				keyFrameSeen = false;
				
				String streamName = ((AmfValue)amfBody.values.get(3)).text;
				
				// just send ping and responses to play commands...
				
				// send stream begin
				FlvTag pingTag = new FlvTag(2, 0, (short)4, 0);
				pingTag.payload = ByteBuffer.allocate(6);
				pingTag.payload.order(ByteOrder.BIG_ENDIAN);
				pingTag.payload.put((byte)0);
				pingTag.payload.put((byte)0);
				pingTag.payload.put((byte)0);
				pingTag.payload.put((byte)0);
				pingTag.payload.put((byte)0);
				pingTag.payload.put((byte)1);
				this.send(pingTag);
				
				AmfBody respBody = new AmfBody();
				
				respBody.values.add(new AmfValue("onStatus"));
				respBody.values.add(new AmfValue(0.0));
				respBody.values.add(new AmfValue(AmfType.ValNull));
				
				AmfValue v = new AmfValue(AmfType.ValObject);
				v.properties.add(new AmfValue("status", "level"));
				v.properties.add(new AmfValue("NetStream.Play.Reset", "code"));
				v.properties.add(new AmfValue("Playing and resetting "+streamName+".", "description"));
				respBody.values.add(v);
				
				FlvTag resetTag = new FlvTag(4, 0, (short)20, tag.streamId);
				resetTag.payload = respBody.encode();
				this.send(resetTag);
				
				respBody = new AmfBody();
				
				respBody.values.add(new AmfValue("onStatus"));
				respBody.values.add(new AmfValue(0.0));
				respBody.values.add(new AmfValue(AmfType.ValNull));

				v = new AmfValue(AmfType.ValObject);
				v.properties.add(new AmfValue("status", "level"));
				v.properties.add(new AmfValue("NetStream.Play.Start", "code"));
				v.properties.add(new AmfValue("Started playing "+streamName+".", "description"));
				v.properties.add(new AmfValue(false, "isFastPlay"));
				respBody.values.add(v);

				FlvTag startTag = new FlvTag(4, 0, (short)20, tag.streamId);
				startTag.payload = respBody.encode();
				this.send(startTag);

				respBody = new AmfBody();
				
				respBody.values.add(new AmfValue("onStatus"));

				v = new AmfValue(AmfType.ValObject);
				v.properties.add(new AmfValue("NetStream.Data.Start", "code"));
				respBody.values.add(v);
				
				FlvTag dataTag = new FlvTag(4, 0, (short)18, tag.streamId);
				dataTag.payload = respBody.encode();
				this.send(dataTag);
				
				// Each cached packet is resent with the session's streamId before the playing flag
				// is set.
				if (metadataPacket != null) {
					FlvTag replayTag = new FlvTag(metadataPacket);
					replayTag.streamId = streamId;
					
					send(replayTag);
				}

				if (audioHeaderPacket != null) {
					FlvTag replayTag = new FlvTag(audioHeaderPacket);
					replayTag.streamId = streamId;
					
					send(replayTag);
				}

				if (videoHeaderPacket != null) {
					FlvTag replayTag = new FlvTag(videoHeaderPacket);
					replayTag.streamId = streamId;
					
					send(replayTag);
				}
				
				// flag playing status
				synchronized (lock) {
					// The flag is raised only after every reply has been sent, so isPlaying turns
					// true once the player has been set up.
					playing = true;
				}
			}
			else {
				tag.handled = false;
			}
		}
		else if (tag.type == 5) {
			// send stream begin up to client
			
			FlvTag pingTag = new FlvTag(2, 0, (short)4, 0);
			pingTag.payload = ByteBuffer.allocate(6);
			pingTag.payload.order(ByteOrder.BIG_ENDIAN);
			pingTag.payload.put((byte)0);
			pingTag.payload.put((byte)0);
			pingTag.payload.put((byte)0);
			pingTag.payload.put((byte)0);
			pingTag.payload.put((byte)0);
			pingTag.payload.put((byte)0);
			this.send(pingTag);

			// respond to the connect command
			AmfBody respBody = new AmfBody();
			respBody.values.add(new AmfValue("_result"));
			respBody.values.add(new AmfValue(connectTransactionId));
			
			AmfValue amfValue = new AmfValue(AmfType.ValObject);
			amfValue.properties.add(new AmfValue("FMS/3,0,1,123", "fmsVer"));
			amfValue.properties.add(new AmfValue(31.0, "capabilities"));
			respBody.values.add(amfValue);
			
			amfValue = new AmfValue(AmfType.ValObject);
			amfValue.properties.add(new AmfValue("status", "level"));
			amfValue.properties.add(new AmfValue("NetConnection.Connect.Success", "code"));
			amfValue.properties.add(new AmfValue("Connection succeeded.", "description"));
			amfValue.properties.add(new AmfValue(0.0, "objectEncoding"));
			respBody.values.add(amfValue);			
			
			FlvTag msgTag = new FlvTag(3, 0, (short)20, 0);
			msgTag.payload = respBody.encode();
			this.send(msgTag);
			
			respBody = new AmfBody();
			respBody.values.add(new AmfValue("onBWDone"));
			respBody.values.add(new AmfValue(0.0));
			respBody.values.add(new AmfValue(AmfType.ValNull));
						
			msgTag = new FlvTag(3, 0, (short)20, 0);
			msgTag.payload = respBody.encode();
			this.send(msgTag);
		}
		// audio or video or metadata
		else if (tag.type == 18 || tag.type == 9 || tag.type == 8) {
			
			// don't route metadata, audio or video unless valid
			boolean validated = false;
			
			// Because && binds tighter than ||, this is true either for a tag on the created
			// stream with a pump and a gateway target, or when there is neither a pump nor a
			// target.
			if (streamId > 0 && tag.streamId == streamId &&
				publishedStream != null && 
				server.targetAddress != null || publishedStream == null && server.targetAddress == null) {
				
				// enqueue's result decides delivery when a pump exists; the gateway forward below
				// runs in both cases.
				if (publishedStream != null)
					validated = publishedStream.enqueue(this, tag);
				
				// send a copy of message to gateway
				server.forward(tag);
				
				// flag that delivery successful if conditions match
				if (publishedStream == null && server.targetAddress == null)
					validated = true;
			}

			// flag the undelivered message
			if (!validated) {
				// Marks the failed delivery under lock for the base class.
				synchronized(lock) {
					deliveryFailed = true;
				}
			}
		}
		
		// Reached after any branch that does not return earlier, so unknown message types also
		// report success.
		return BaseSession.STATUS_OK;
	}

	// base class override
	@Override
	protected long send(FlvTag tag)
	{
		return super.send(tag);
	}

	@Override
	protected void onEvent(String op, String code, String desc)
	{
		if (eventHandler != null) {
			eventHandler.VHEvent(op, code, desc);
			
			// For example, delayIndex 2 turns the gateway events into "bandwidthusage delayConn2"
			// and "connection delayConn2", each sent with server.requestParams.
			String indexStr = this.delayIndex == 0 ? "" : Integer.toString(delayIndex);
			
			if (code == "bandwidthusage")
				eventHandler.VHEvent("bandwidthusage delayConn"+indexStr, server.requestParams, desc);
			else if (op == "connection" && (code == "close" || code == "open"))
				eventHandler.VHEvent("connection delayConn"+indexStr, server.requestParams, code);
		}
		else {
			// With no handler set, events are printed to standard output.
			if (op == null)
				System.out.println(String.format("%s %s", code, desc));
			else
				System.out.println(String.format("connection - op: %s, code: %s, desc: %s", op, code, desc));
		}
		
		// The base class gets every event after local handling.
		super.onEvent(op, code, desc);
	}
	
	// return true once play has started on this session
	public boolean isPlaying()
	{
		synchronized (lock) {
			return playing;
		}
	}
	
	// forwards a media tag to the playing client
	public long sendMedia(FlvTag tag)
	{
		// Metadata is dropped until an audio or video tag has set the base timestamp.
		if (tag.type == 18) {
			// delay starting metadata until base timestamp known
			if (hasBaseTimestamp == false)
				return STATUS_DROPPED;
		}
		else if (tag.type == 9 || tag.type == 8) {
			// wait for video key frame before sending video
			
			if (tag.type == 9 && (tag.payload.get(0) & 0xF0) != 0x10 && keyFrameSeen == false)
				return STATUS_DROPPED;
			
			// The first audio or video tag accepted sets the base; for example, a first tag at
			// 9000 ms makes a later tag at 9040 ms go out at 40 ms.
			if (hasBaseTimestamp == false) {				
				baseTimestamp = tag.timestamp;
				hasBaseTimestamp = true;
			}
			
			// drop audio/video older than the base timestamp
			if (tag.timestamp < baseTimestamp)
				return STATUS_DROPPED;
			
			// flag that has seen a keyframe so next not allowed to be dropped
			if (tag.type == 9)
				keyFrameSeen = true;
		}
		else {
			return STATUS_DROPPED;
		}
		
		// The channel, timestamp and stream id changes below go to playTag, which is built from
		// tag, not to tag itself.
		FlvTag playTag = new FlvTag(tag);
		
		// Chunk stream 4 is also the one the play status messages use.
		playTag.channel = 4;
		playTag.timestamp -= baseTimestamp;
		playTag.streamId = streamId;
		
		// catch negative timestamp after adjustments
		if (playTag.timestamp < 0)
			return STATUS_DROPPED;
		
		return send(playTag);
	}

	// checks access before opening; access flag 2 restricts the connection to local addresses
	@Override
	public long openImpl(String url, SocketChannel channel, boolean autoLoop)
	{
		// Any access value above 0 allows the connection. If bit 2 is set, the peer must also be
		// on a site-local or loopback address; for example, access 3 from a public address is
		// denied, while access 1 opens.
		int access = ConnectionRouter.getInstance().getAccessControl().check(url, channel, autoLoop);
		if (access > 0) {
			if ((access & 2) == 2) {
				if (!channel.socket().getInetAddress().isSiteLocalAddress()
						&& !channel.socket().getInetAddress().isLoopbackAddress())
					return ERR_ACCESS_DENIED;
				return super.openImpl(url, channel, autoLoop);
			}
			return super.openImpl(url, channel, autoLoop);
		}
		return ERR_ACCESS_DENIED;
	}
}

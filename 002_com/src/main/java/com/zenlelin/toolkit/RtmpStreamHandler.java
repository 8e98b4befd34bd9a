/*
 * Plays the server side of an RTMP session over a socket channel handed to connectStream. Inbound
 * command messages (type 20) are answered with fixed control messages and AMF status objects in
 * the order connect, window-acknowledgement reply, createStream, play. After play, media packets
 * passed to filterMedia are rebased to the first video key frame and queued on stream streamId.
 * The playing flag is read and written under the inherited closeLock, so other threads can poll
 * isPlaying.
 */
package com.zenlelin.toolkit;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

import com.zenlelin.amf.AmfBody;
import com.zenlelin.amf.AmfType;
import com.zenlelin.amf.AmfValue;
import com.zenlelin.amf.RtmpClient;
import com.zenlelin.amf.RtmpPacket;

public class RtmpStreamHandler extends RtmpClient
{
	protected String		streamUrl;
	protected String		streamName;

	protected long			lastTimestamp	= -1;
	public long				streamId		= 0;
	protected boolean		playing			= false;

	protected long			baseTimestamp	= 0;

	protected boolean		videoStarted	= false;

	public RtmpPacket		firstPacket		= null;
	public RtmpPacket		secondPacket	= null;
	public RtmpPacket		thirdPacket		= null;

	double					requestId		= 0.0;

	/**
	 * Resets the session before parsing, so even a rejected URL drops any previous connection. The
	 * three result codes come from RtmpClient: RESULT_NULL_ARG for a null url, RESULT_BAD_CHANNEL
	 * for a malformed one, otherwise whatever connectInternal returns.
	 */
	public long connectStream(String url, SocketChannel sc)
	{
		if (url == null)
			return RESULT_NULL_ARG;
		resetSession();
		streamUrl = url;
		int extPos = streamUrl.indexOf("+");
		if (extPos < 0)
			return RESULT_BAD_CHANNEL;
		streamName = streamUrl.substring(extPos + 1);
		if (streamName.length() <= 0)
			return RESULT_BAD_CHANNEL;
		lastTimestamp = -1;
		baseTimestamp = 0;
		videoStarted = false;
		// playing is shared with isPlaying and the play handler, so it is always touched under
		// closeLock.
		synchronized (closeLock)
		{
			playing = false;
		}
		return connectInternal(streamUrl.substring(0, extPos), sc, true);
	}

	public long resetSession()
	{
		return disconnect();
	}

	@Override
	protected long dispatchPacket(RtmpPacket pkt)
	{
		// The superclass sees every packet first, and its negative error codes are passed straight
		// back without further handling.
		long cond = super.dispatchPacket(pkt);
		if (cond < 0)
			return cond;
		pkt.parsed = true;
		if (pkt.type == 20)
		{
			AmfBody amfBody = new AmfBody();
			if ((cond = amfBody.read(pkt.payload)) < 0)
				return cond;
			// Commands are only handled when the first value is the command name and the second is
			// the numeric transaction id. Anything shorter or differently typed is ignored, and
			// RESULT_OK is still returned.
			if (amfBody.values.size() >= 2 && amfBody.values.get(0).type == AmfType.ValString && amfBody.values.get(1).type == AmfType.ValNumber)
			{
				if (amfBody.values.get(0).stringValue.compareTo("connect") == 0)
				{
					// Standard RTMP control messages on channel 2: type 5 sets the window
					// acknowledgement size to 2500000. The type 6 message below sets the peer
					// bandwidth to the same value, with limit-type byte 2.
					RtmpPacket serverAck = new RtmpPacket(2, 0L, (short) 5, 0L);
					serverAck.payload = ByteBuffer.allocate(4);
					serverAck.payload.order(ByteOrder.BIG_ENDIAN);
					serverAck.payload.putInt(2500000);
					queuePacket(serverAck);

					RtmpPacket peerAck = new RtmpPacket(2, 0L, (short) 6, 0L);
					peerAck.payload = ByteBuffer.allocate(5);
					peerAck.payload.order(ByteOrder.BIG_ENDIAN);
					peerAck.payload.putInt(2500000);
					peerAck.payload.put((byte) 0x02);
					queuePacket(peerAck);

					// The connect _result is not sent here. The transaction id is kept and replied
					// to when the peer's own type 5 message arrives.
					requestId = amfBody.values.get(1).number;
				}
				else if (amfBody.values.get(0).stringValue.compareTo("createStream") == 0)
				{
					// Only one stream is ever offered, so createStream always answers with id 1
					// and echoes the request's transaction id.
					streamId = 1;
					AmfBody resultAmf = new AmfBody();
					resultAmf.values.add(new AmfValue("_result"));
					resultAmf.values.add(amfBody.values.get(1));
					resultAmf.values.add(new AmfValue(AmfType.ValNull));
					resultAmf.values.add(new AmfValue(streamId));
					RtmpPacket result = new RtmpPacket(3, 0L, (short) 20, 0L);
					result.payload = resultAmf.encode();
					queuePacket(result);
				}
				else if (amfBody.values.get(0).stringValue.compareTo("play") == 0)
				{
					boolean alreadyPlaying;
					synchronized (closeLock)
					{
						alreadyPlaying = playing;
					}
					// Only the first well-formed play (null in slot 2, stream name in slot 3) is
					// answered. While playing is true, further play commands get no reply.
					if (!alreadyPlaying && amfBody.values.size() >= 4 && amfBody.values.get(2).type == AmfType.ValNull && amfBody.values.get(3).type == AmfType.ValString)
					{
						videoStarted = false;

						String streamName = amfBody.values.get(3).stringValue;

						// User control event 0 (Stream Begin) with the 4-byte stream id 1: the
						// first two zero bytes are the event type and the next four are the id.
						RtmpPacket recordedPkt = new RtmpPacket(2, 0L, (short) 4, 0L);
						recordedPkt.payload = ByteBuffer.allocate(6);
						recordedPkt.payload.order(ByteOrder.BIG_ENDIAN);
						recordedPkt.payload.put((byte) 0);
						recordedPkt.payload.put((byte) 0);
						recordedPkt.payload.put((byte) 0);
						recordedPkt.payload.put((byte) 0);
						recordedPkt.payload.put((byte) 0);
						recordedPkt.payload.put((byte) 1);
						queuePacket(recordedPkt);

						AmfBody statusAmf1 = new AmfBody();
						statusAmf1.values.add(new AmfValue("onStatus"));
						statusAmf1.values.add(new AmfValue(0.0));
						statusAmf1.values.add(new AmfValue(AmfType.ValNull));
						AmfValue statusObj = new AmfValue(AmfType.ValObject);
						statusObj.children.add(new AmfValue("status", "level"));
						statusObj.children.add(new AmfValue("NetStream.Play.Reset", "code"));
						statusObj.children.add(new AmfValue("Playing and resetting " + streamName + ".", "description"));
						statusAmf1.values.add(statusObj);
						// Status replies go out on channel 4 and reuse the stream id the play
						// command arrived on. The descriptions use the name from the command, not
						// the streamName field.
						RtmpPacket statusPkt1 = new RtmpPacket(4, 0L, (short) 20, pkt.streamId);
						statusPkt1.payload = statusAmf1.encode();
						queuePacket(statusPkt1);

						AmfBody statusAmf = new AmfBody();
						statusAmf.values.add(new AmfValue("onStatus"));
						statusAmf.values.add(new AmfValue(0.0));
						statusAmf.values.add(new AmfValue(AmfType.ValNull));
						statusObj = new AmfValue(AmfType.ValObject);
						statusObj.children.add(new AmfValue("status", "level"));
						statusObj.children.add(new AmfValue("NetStream.Play.Start", "code"));
						statusObj.children.add(new AmfValue("Started playing " + streamName + ".", "description"));
						statusObj.children.add(new AmfValue(false, "isFastPlay"));
						statusAmf.values.add(statusObj);
						RtmpPacket statusPkt = new RtmpPacket(4, 0L, (short) 20, pkt.streamId);
						statusPkt.payload = statusAmf.encode();
						queuePacket(statusPkt);

						// This one is a type 18 data message, not a command, so its body is just
						// the handler name and a status object without a transaction id or null.
						AmfBody notifPkt = new AmfBody();
						notifPkt.values.add(new AmfValue("onStatus"));
						statusObj = new AmfValue(AmfType.ValObject);
						statusObj.children.add(new AmfValue("NetStream.Data.Start", "code"));
						notifPkt.values.add(statusObj);
						RtmpPacket notifRpkt = new RtmpPacket(4, 0L, (short) 18, pkt.streamId);
						notifRpkt.payload = notifPkt.encode();
						queuePacket(notifRpkt);

						// Any stored header packets are queued as new packets built from them,
						// retargeted to streamId, so the stored ones stay available for a later
						// play.
						if (firstPacket != null)
						{
							RtmpPacket bufferedPkt = new RtmpPacket(firstPacket);
							bufferedPkt.streamId = streamId;
							queuePacket(bufferedPkt);
						}

						if (secondPacket != null)
						{
							RtmpPacket bufferedPkt = new RtmpPacket(secondPacket);
							bufferedPkt.streamId = streamId;
							queuePacket(bufferedPkt);
						}

						if (thirdPacket != null)
						{
							RtmpPacket bufferedPkt = new RtmpPacket(thirdPacket);
							bufferedPkt.streamId = streamId;
							queuePacket(bufferedPkt);
						}

						// playing is set only after all replies are queued, so isPlaying does not
						// report true before the start sequence is sent.
						synchronized (closeLock)
						{
							playing = true;
						}
					}
				}
			}
		}
		else if (pkt.type == 5)
		{
			// Reached when the peer sends its window acknowledgement size. The reply is Stream
			// Begin for stream 0, then the deferred connect _result using the saved requestId,
			// then an onBWDone call.
			RtmpPacket recordedPkt = new RtmpPacket(2, 0L, (short) 4, 0L);
			recordedPkt.payload = ByteBuffer.allocate(6);
			recordedPkt.payload.order(ByteOrder.BIG_ENDIAN);
			recordedPkt.payload.put((byte) 0);
			recordedPkt.payload.put((byte) 0);
			recordedPkt.payload.put((byte) 0);
			recordedPkt.payload.put((byte) 0);
			recordedPkt.payload.put((byte) 0);
			recordedPkt.payload.put((byte) 0);
			queuePacket(recordedPkt);

			AmfBody connResp = new AmfBody();
			connResp.values.add(new AmfValue("_result"));
			connResp.values.add(new AmfValue(requestId));
			AmfValue serverInfo = new AmfValue(AmfType.ValObject);
			serverInfo.children.add(new AmfValue("FMS/3,0,1,123", "fmsVer"));
			serverInfo.children.add(new AmfValue(31.0, "capabilities"));
			AmfValue statusObj = new AmfValue(AmfType.ValObject);
			statusObj.children.add(new AmfValue("status", "level"));
			statusObj.children.add(new AmfValue("NetConnection.Connect.Success", "code"));
			statusObj.children.add(new AmfValue("Connection succeeded.", "description"));
			statusObj.children.add(new AmfValue(0.0, "objectEncoding"));
			connResp.values.add(serverInfo);
			connResp.values.add(statusObj);
			RtmpPacket connRpkt = new RtmpPacket(3, 0L, (short) 20, 0L);
			connRpkt.payload = connResp.encode();
			queuePacket(connRpkt);

			AmfBody notifBody = new AmfBody();
			notifBody.values.add(new AmfValue("onBWDone"));
			notifBody.values.add(new AmfValue(0.0));
			notifBody.values.add(new AmfValue(AmfType.ValNull));
			RtmpPacket notifPkt = new RtmpPacket(3, 0L, (short) 20, 0L);
			notifPkt.payload = notifBody.encode();
			queuePacket(notifPkt);

		}
		return RESULT_OK;
	}

	/**
	 * Returns RESULT_RETRY for every packet that is dropped: anything other than audio (8), video
	 * (9) or data (18), and all audio and data seen before the first key frame.
	 */
	public long filterMedia(RtmpPacket pkt)
	{

		if (pkt.type == 18)
		{
			if (!videoStarted)
			{
				return RESULT_RETRY;
			}
		}
		else if (pkt.type == 9)
		{
			// The key-frame test reads the high nibble of the first payload byte, which must equal
			// 1. For example, 0x17 passes and 0x27 does not.
			if (!videoStarted)
			{
				// wait for the first key frame before forwarding media
				if ((pkt.payload.get(0) & 0xF0) != 1 << 4)
				{
					return RESULT_RETRY;
				}

				// The first key frame's timestamp becomes time zero. Example: if it arrives at
				// 5000, a later video packet at 5040 is sent as 40.
				baseTimestamp = pkt.timestamp;
				videoStarted = true;
			}
		}
		else if (pkt.type == 8)
		{
			if (!videoStarted)
			{
				return RESULT_RETRY;
			}
		}
		else
			return RESULT_RETRY;

		// A new packet is built from the input so that changing channel, timestamp and stream id
		// here never alters the caller's packet.
		RtmpPacket dataPacket = new RtmpPacket(pkt);
		dataPacket.channelId = 4;
		dataPacket.timestamp -= baseTimestamp;
		dataPacket.streamId = streamId;
		// Packets older than the first key frame are dropped. For example, audio at 4990 after a
		// base of 5000 would become -10.
		if (dataPacket.timestamp < 0)
			return RESULT_RETRY;

		return queuePacket(dataPacket);
	}

	/**
	 * The flag is read under closeLock so the value matches what the play handler last wrote.
	 */
	public boolean isPlaying()
	{
		synchronized (closeLock)
		{
			return playing;
		}
	}
}

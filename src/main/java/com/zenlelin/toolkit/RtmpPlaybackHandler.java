/*
 * Answers RTMP commands the way a server would, on top of RtmpClient, and then forwards media with
 * rebased timestamps. openStream splits "<address>+<stream name>", resets the session state and
 * calls connectInternal. handleInboundPacket replies to connect, createStream and play commands
 * (type 20) and to type 5 messages by queuing packets. Accepting play queues status messages,
 * replays the stored metadata and header packets, and sets playing under stopLock. filterMedia
 * then admits audio, video and data packets, dropping those that come too early and shifting
 * timestamps so that the first admitted packet is at 0.
 */
package com.zenlelin.toolkit;

import com.zenlelin.rtmp.AmfType;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.CVHAMFInvoke;
import com.zenlelin.rtmp.RtmpClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

public class RtmpPlaybackHandler extends RtmpClient {
    // Playback parameters
    protected String streamPath;
    protected String streamName;
    protected long firstTimestamp = -1;

    // RTMP session management
    public long streamId = 0;
    /**
     * Always read and written under stopLock, by handleInboundPacket and by isPlaying.
     */
    protected boolean playing = false;
    /**
     * Timestamp of the first admitted audio or video packet; baseSet tells whether it has been
     * captured, and keyframeSeen tells whether a video keyframe has been admitted. play clears
     * both flags.
     */
    protected long timestampBase = 0;
    protected boolean baseSet = false;
    protected boolean keyframeSeen = false;

    // content-specific data
    public CVHAMF metadataMessage = null;
    /**
     * These three stored packets (metadataMessage included) are not assigned anywhere in this
     * class; when they are set, play replays each one on streamId before any forwarded media.
     */
    public CVHAMF audioHeader = null;
    public CVHAMF videoHeader = null;

    // misc
    double transactionId = 0;

    public long openStream(String path, SocketChannel channel) {
        if (null == path)
            return ERROR_INVALID_PACKET;

        resetSession();
        this.streamPath = path;

        // the path has the form "<address>+<stream name>"
        int p = streamPath.indexOf("+");
        if (p < 0) {
            return ERROR_BAD_STATE;
        }

        streamName = streamPath.substring(p + 1);
        if (streamName.length() <= 0)
            return ERROR_BAD_STATE;

        firstTimestamp = -1;
        timestampBase = 0;
        baseSet = false;
        keyframeSeen = false;

        return connectInternal(streamPath.substring(0, p), channel, true);
    }

    public long resetSession() {
        return close();
    }

    @Override
    protected long handleInboundPacket(CVHAMF pk) {
        // The base class handles the packet first; a negative result is returned unchanged, and
        // every packet that gets past it is marked handled.
        long lr = super.handleInboundPacket(pk);
        if (lr < 0)
            return lr;

        pk.m_bHandled = true;

        // A command body is decoded and acted on only when its first value is a string (the
        // command name) and its second is a number (the transaction id); other commands get
        // STATUS_OK and no reply.
        if (pk.m_bType == 20) {
            CVHAMFInvoke invoke = new CVHAMFInvoke();
            lr = invoke.loadData(pk.m_data);
            if (lr < 0)
                return lr;
            if (invoke.m_array.size() >= 2 && invoke.m_array.get(0).m_eType == AmfType.ValString && invoke.m_array.get(1).m_eType == AmfType.ValNumber) {
                if (invoke.m_array.get(0).m_csVal.compareTo("connect") == 0) {
                    // connect is answered with two control packets that carry 2500000, followed by
                    // a _result that holds server information and a NetConnection.Connect.Success
                    // status.
                    CVHAMF rfl = new CVHAMF(2, 0, (short) 5, 0); // Max bandwidth limit
                    rfl.m_data = ByteBuffer.allocate(4);
                    rfl.m_data.order(ByteOrder.BIG_ENDIAN);
                    rfl.m_data.putInt((int) 2500000);
                    queuePacket(rfl);

                    rfl = new CVHAMF(2, 0, (short) 6, 0); // Same bandwidth limit
                    rfl.m_data = ByteBuffer.allocate(5);
                    rfl.m_data.order(ByteOrder.BIG_ENDIAN);
                    rfl.m_data.putInt((int) 2500000);
                    rfl.m_data.put((byte) 2);
                    queuePacket(rfl);

                    // The request's transaction id is echoed, so the client can match this reply
                    // to its connect call.
                    transactionId = invoke.m_array.get(1).m_numVal;

                    CVHAMFInvoke iv2 = new CVHAMFInvoke();
                    iv2.m_array.add(new CVHAMFData("_result"));
                    iv2.m_array.add(new CVHAMFData(transactionId));

                    CVHAMFData ocmd = new CVHAMFData(AmfType.ValObject);
                    ocmd.m_array.add(new CVHAMFData("FMS/3,0,1,123", "fmsVer"));
                    ocmd.m_array.add(new CVHAMFData((double) 31, "capabilities"));

                    CVHAMFData op = new CVHAMFData(AmfType.ValObject);
                    op.m_array.add(new CVHAMFData("status", "level"));
                    op.m_array.add(new CVHAMFData("NetConnection.Connect.Success", "code"));
                    op.m_array.add(new CVHAMFData("Connection succeeded.", "description"));
                    op.m_array.add(new CVHAMFData((double) 0, "objectEncoding"));

                    iv2.m_array.add(ocmd);
                    iv2.m_array.add(op);

                    // Create and queue packet
                    rfl = new CVHAMF(3, 0, (short) 20, 0);
                    rfl.m_data = iv2.storeData();

                    queuePacket(rfl);

                    return STATUS_OK;
                }
                if (invoke.m_array.get(0).m_csVal.compareTo("createStream") == 0) {
                    // The stream id is always 1; the _result reuses the request's own
                    // transaction-id value object, followed by a null and the new id.
                    streamId = 1;

                    CVHAMFInvoke iv2 = new CVHAMFInvoke();
                    iv2.m_array.add(new CVHAMFData("_result"));
                    iv2.m_array.add((CVHAMFData) invoke.m_array.get(1));
                    iv2.m_array.add(new CVHAMFData(AmfType.ValNull));
                    iv2.m_array.add(new CVHAMFData(streamId));

                    // Create and queue packet
                    CVHAMF rfl = new CVHAMF(3, 0, (short) 20, 0);
                    rfl.m_data = iv2.storeData();

                    queuePacket(rfl);

                    return STATUS_OK;
                }
                if (invoke.m_array.get(0).m_csVal.compareTo("play") == 0) {
                    boolean thisPlaying = false;

                    synchronized (this.stopLock) {
                        thisPlaying = playing;
                    }

                    // play is accepted only while not yet playing and when the third value is null
                    // and the fourth is the stream name; a repeated play is ignored. Clearing
                    // baseSet and keyframeSeen makes filterMedia take a fresh timestamp base.
                    if (!thisPlaying && invoke.m_array.size() >= 4
                            && invoke.m_array.get(2).m_eType == AmfType.ValNull
                            && invoke.m_array.get(3).m_eType == AmfType.ValString) {
                        keyframeSeen = false;
                        baseSet = false;

                        String streamNameWS = invoke.m_array.get(3).m_csVal;

                        // User control message: event type 0, stream 1
                        CVHAMF rfl = new CVHAMF(2, 0, (short) 4, 0);
                        rfl.m_data = ByteBuffer.allocate(6);
                        rfl.m_data.order(ByteOrder.BIG_ENDIAN);
                        rfl.m_data.put((byte) 0);
                        rfl.m_data.put((byte) 0);
                        rfl.m_data.put((byte) 0);
                        rfl.m_data.put((byte) 0);
                        rfl.m_data.put((byte) 0);
                        rfl.m_data.put((byte) 1);

                        queuePacket(rfl);

                        // Prepare "onStatus" message about playback reset
                        CVHAMFInvoke iv3 = new CVHAMFInvoke();
                        iv3.m_array.add(new CVHAMFData("onStatus"));
                        iv3.m_array.add(new CVHAMFData((double) 0));
                        iv3.m_array.add(new CVHAMFData(AmfType.ValNull));

                        CVHAMFData oipm = new CVHAMFData(AmfType.ValObject);
                        oipm.m_array.add(new CVHAMFData("status", "level"));
                        oipm.m_array.add(new CVHAMFData("NetStream.Play.Reset", "code"));
                        oipm.m_array.add(new CVHAMFData("Playing and resetting " + streamNameWS + ".", "description"));

                        iv3.m_array.add(oipm);

                        // Create and queue packet
                        rfl = new CVHAMF(4, 0, (short) 20, pk.m_dwStreamN);
                        rfl.m_data = iv3.storeData();

                        queuePacket(rfl);

                        // Prepare "onStatus" message about playback start
                        iv3 = new CVHAMFInvoke();
                        iv3.m_array.add(new CVHAMFData("onStatus"));
                        iv3.m_array.add(new CVHAMFData((double) 0));
                        iv3.m_array.add(new CVHAMFData(AmfType.ValNull));

                        oipm = new CVHAMFData(AmfType.ValObject);
                        oipm.m_array.add(new CVHAMFData("status", "level"));
                        oipm.m_array.add(new CVHAMFData("NetStream.Play.Start", "code"));
                        oipm.m_array.add(new CVHAMFData("Started playing " + streamNameWS + ".", "description"));
                        oipm.m_array.add(new CVHAMFData(false, "isFastPlay"));

                        iv3.m_array.add(oipm);

                        // Create and queue packet
                        rfl = new CVHAMF(4, 0, (short) 20, pk.m_dwStreamN);
                        rfl.m_data = iv3.storeData();

                        queuePacket(rfl);

                        // Prepare "onStatus" message about data start
                        iv3 = new CVHAMFInvoke();
                        iv3.m_array.add(new CVHAMFData("onStatus"));

                        oipm = new CVHAMFData(AmfType.ValObject);
                        oipm.m_array.add(new CVHAMFData("NetStream.Data.Start", "code"));

                        iv3.m_array.add(oipm);

                        // Create and queue packet
                        rfl = new CVHAMF(4, 0, (short) 18, pk.m_dwStreamN);
                        rfl.m_data = iv3.storeData();

                        queuePacket(rfl);

                        // Queue stored metadata and header packets, if any
                        if (metadataMessage != null) {
                            // Wrapping in a new CVHAMF leaves the stored packet's own m_dwStreamN
                            // unchanged, so it can be replayed on a later play.
                            rfl = new CVHAMF(metadataMessage);
                            rfl.m_dwStreamN = streamId;
                            queuePacket(rfl);
                        }

                        if (audioHeader != null) {
                            rfl = new CVHAMF(audioHeader);
                            rfl.m_dwStreamN = streamId;
                            queuePacket(rfl);
                        }

                        if (videoHeader != null) {
                            rfl = new CVHAMF(videoHeader);
                            rfl.m_dwStreamN = streamId;
                            queuePacket(rfl);
                        }

                        // Set "playing" state
                        synchronized (this.stopLock) {
                            playing = true;
                        }
                    }
                }
            }
            return STATUS_OK;
        }

        // Every type 5 message gets the same two replies, whatever its payload.
        if (pk.m_bType == 5) {
            // User control message: event type 0, stream 0
            CVHAMF rfl = new CVHAMF(2, 0, (short) 4, 0);
            rfl.m_data = ByteBuffer.allocate(6);
            rfl.m_data.order(ByteOrder.BIG_ENDIAN);
            rfl.m_data.put((byte) 0);
            rfl.m_data.put((byte) 0);
            rfl.m_data.put((byte) 0);
            rfl.m_data.put((byte) 0);
            rfl.m_data.put((byte) 0);
            rfl.m_data.put((byte) 0);
            queuePacket(rfl);

            CVHAMFInvoke iv3 = new CVHAMFInvoke();
            iv3.m_array.add(new CVHAMFData("onBWDone"));
            iv3.m_array.add(new CVHAMFData((double) 0));
            iv3.m_array.add(new CVHAMFData(AmfType.ValNull));

            rfl = new CVHAMF(3, 0, (short) 20, 0);
            rfl.m_data = iv3.storeData();

            queuePacket(rfl);

            return STATUS_OK;
        }

        return STATUS_OK;
    }

    /**
     * Returns STATUS_PENDING for a dropped packet, otherwise the result of queuePacket. Data (18)
     * waits until a media packet has set the base. Video (9) is dropped until a keyframe, meaning
     * the high nibble of the first payload byte is 1: 0x17 passes, while 0x27 is dropped before
     * any keyframe. Audio can set the base before video does. For example, if the base is 5000,
     * video at 5040 goes out at 40 and a packet at 4990 is dropped. All other types are dropped.
     */
    public long filterMedia(CVHAMF pk) {
        // Decide whether to pass or to drop the packet
        if (pk.m_bType == 18) {
            if (!baseSet)
                return STATUS_PENDING;
        } else if ((pk.m_bType == 8) || (pk.m_bType == 9)) {
            if ((pk.m_bType == 9) && ((pk.m_data.get(0) & 0xF0) != 0x10) && !keyframeSeen)
                return STATUS_PENDING;
            if (!baseSet) {
                // First packet should have timestamp 0. So, subtract base value.
                timestampBase = pk.m_dwTimestamp;
                baseSet = true;
            }
            if (pk.m_dwTimestamp < timestampBase)
                return STATUS_PENDING;
            if (pk.m_bType == 9)
                keyframeSeen = true;
        } else
            return STATUS_PENDING;

        // Create and queue packet
        CVHAMF rfl = new CVHAMF(pk);
        // The forwarded copy gets m_lNo 4, the rebased timestamp and streamId; the incoming packet
        // is not changed.
        rfl.m_lNo = 4;
        rfl.m_dwTimestamp = pk.m_dwTimestamp - timestampBase;
        rfl.m_dwStreamN = streamId;

        // This catches data packets (type 18), which skip the earlier comparison with
        // timestampBase.
        if (rfl.m_dwTimestamp < 0)
            return STATUS_PENDING;

        return queuePacket(rfl);
    }

    public boolean isPlaying() {
        boolean thisPlaying = false;

        synchronized (this.stopLock) {
            thisPlaying = playing;
        }

        return thisPlaying;
    }

}

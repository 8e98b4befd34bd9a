/*
 * Serves one Flash client connection, answering its RTMP command messages and forwarding its
 * media. handleInboundPacket first lets the base client process each packet, then replies to
 * connect, releaseStream, FCPublish, createStream, publish, closeStream and play, and passes
 * audio, video and data packets to the shared DelayGateway and to an optional publisher. Played
 * media arrives through relayMedia, which rebases timestamps from the first accepted frame and
 * waits for a key frame before any video. The playing, stopRequested and related flags are guarded
 * by the inherited stopLock, and connectInternal applies the license policy before the base class
 * connects.
 */
package com.zenlelin.toolkit;

import com.zenlelin.rtmp.AmfType;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.CVHAMFInvoke;
import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.toolkit.engine.LicenseManager;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

/**
 * Stream connection serving a Flash client.
 */
public class RtmpStreamHandler extends RtmpClient {
    public DelayGateway streamServer;
    public DelayedSendThread publisher;
    public IVHEventHandler eventHandler;
    public int connectionIndex;

    /**
     * Transaction number taken from the client's connect command and echoed in the connect
     * _result.
     */
    private double transactionId;
    /**
     * Zero until the first createStream, which sets it to 1. Publish, play and closeStream are
     * only accepted on packets carrying this stream number.
     */
    private long streamId;
    public String appName;
    public String publishName;
    public String connectParams;
    /**
     * Connect arguments that start with "gw_", passed as an array to createPublisher.
     */
    public LinkedList gatewayList;

    protected String fullUrl;
    protected String streamName;
    protected long startOffset;
    protected boolean playing;

    /**
     * Timestamp of the first audio or video frame accepted by relayMedia after a play. It is
     * subtracted from every relayed timestamp.
     */
    protected long baseTimestamp;
    protected boolean baseTimestampSet;
    /**
     * Becomes true once a video frame passes the key-frame check in relayMedia, letting later
     * non-key frames through.
     */
    protected boolean keyFrameSeen;

    // Header packets sent to a client when it starts playing.
    public CVHAMF metadataMessage;
    public CVHAMF audioHeaderMessage;
    public CVHAMF videoHeaderMessage;

    public RtmpStreamHandler() {
        super();

        streamServer = null;
        publisher = null;
        eventHandler = null;
        connectionIndex = 0;

        transactionId = 0;
        streamId = 0;
        appName = "";
        publishName = "";
        connectParams = "";
        gatewayList = new LinkedList();

        startOffset = -1;
        playing = false;

        baseTimestamp = 0;
        baseTimestampSet = false;
        keyFrameSeen = false;

        metadataMessage = null;
        audioHeaderMessage = null;
        videoHeaderMessage = null;
    }

    /**
     * Open connection.
     * 
     * @param streamUrl
     *            String URL and stream name, separated by "+"
     * @param inChannel
     *            SocketChannel of the connection
     * @return Long status, negative for error
     */
    public long connectStream(String streamUrl, SocketChannel inChannel) {
        if (streamUrl == null) {
            return ERROR_INVALID_PACKET;
        }

        // The session is closed before the URL is parsed, so each error return below leaves a
        // closed session.
        resetSession();

        fullUrl = streamUrl;
        // The text after the first "+" is the stream name and the part before it is passed to
        // connectInternal. For example, "app+cam1" connects to "app" with streamName "cam1", while
        // "app+" and "app" are both rejected.
        int streamSpec = fullUrl.indexOf("+");
        if (streamSpec < 0) {
            return ERROR_BAD_STATE;
        }

        streamName = fullUrl.substring(streamSpec + 1);
        if (streamName.length() <= 0) {
            return ERROR_BAD_STATE;
        }

        // Clears the relay state so relayMedia rebases timestamps and waits for a key frame again
        // on the new connection.
        startOffset = -1;
        baseTimestamp = 0;
        baseTimestampSet = false;
        keyFrameSeen = false;

        return connectInternal(fullUrl.substring(0, streamSpec), inChannel,
                true);
    }

    /**
     * Reset session.
     * 
     * @return close()
     */
    public long resetSession() {
        return close();
    }

    /**
     * Handle an incoming packet and answer client commands.
     * 
     * @return long status code
     */
    @Override
    protected long handleInboundPacket(CVHAMF flvTag) {
        CVHAMFInvoke tempInvoke;
        CVHAMF respTag;
        // The base client handles the packet first, and its negative status aborts processing
        // here. Packets are marked handled by default and unmarked below when no command matches.
        long result = super.handleInboundPacket(flvTag);
        if (result < 0) {
            return result;
        }

        flvTag.m_bHandled = true;

        if (flvTag.m_bType == 20) {
            tempInvoke = new CVHAMFInvoke();
            result = tempInvoke.loadData(flvTag.m_data);
            if (result < 0) {
                return result;
            }

            // Every command needs a name string followed by a transaction number, otherwise the
            // packet is left marked handled with no reply.
            if ((tempInvoke.m_array.size() >= 2)
                    && (tempInvoke.m_array.get(0).m_eType == AmfType.ValString)
                    && (tempInvoke.m_array.get(1).m_eType == AmfType.ValNumber)) {
                // Check methods.
                if (tempInvoke.m_array.get(0).m_csVal
                        .compareTo("connect") == 0) {
                    if ((tempInvoke.m_array.size() >= 3)
                            && (tempInvoke.m_array.get(2).m_eType == AmfType.ValObject)) {
                        // The application name comes from the "app" property of the command object
                        // at index 2. A connect without one is left unhandled and gets no replies.
                        CVHAMFData param = ((CVHAMFData) tempInvoke.m_array
                                .get(2)).findName("app");
                        if (param != null) {
                            appName = param.m_csVal;
                        }
                    }

                    // Extra connect arguments are split by prefix. For example, "gw_a", "x=1" and
                    // "y=2" give gatewayList [gw_a] and connectParams "x=1&y=2", while empty
                    // strings are skipped.
                    for (int extra = 3; extra < tempInvoke.m_array.size(); ++extra) {
                        CVHAMFData param = (CVHAMFData) tempInvoke.m_array
                                .get(extra);
                        if (param.m_csVal.length() > 0) {
                            if (param.m_csVal.startsWith("gw_")) {
                                gatewayList.add(param.m_csVal);
                            } else {
                                if (connectParams.length() > 0) {
                                    connectParams += "&";
                                }
                                connectParams += param.m_csVal;
                            }
                        }
                    }

                    if (appName.length() > 0) {
                        // Window acknowledgment size.
                        respTag = new CVHAMF(2, 0L, (short) 5, 0L);
                        respTag.m_data = ByteBuffer.allocate(4);
                        respTag.m_data.order(ByteOrder.BIG_ENDIAN);
                        respTag.m_data.putInt(2500000);
                        queuePacket(respTag);

                        // Set peer bandwidth.
                        respTag = new CVHAMF(2, 0L, (short) 6, 0L);
                        respTag.m_data = ByteBuffer.allocate(5);
                        respTag.m_data.order(ByteOrder.BIG_ENDIAN);
                        respTag.m_data.putInt(2500000); // Client bandwidth.
                        respTag.m_data.put((byte) 2); // Limit type.
                        queuePacket(respTag);

                        // Send connect _result.
                        transactionId = ((CVHAMFData) tempInvoke.m_array
                                .get(1)).m_numVal;

                        // The _result carries the transaction number, a properties object with
                        // fmsVer and capabilities, and a status object reporting
                        // NetConnection.Connect.Success.
                        CVHAMFInvoke outInvoke = new CVHAMFInvoke();
                        outInvoke.m_array.add(new CVHAMFData("_result"));
                        outInvoke.m_array.add(new CVHAMFData(transactionId));

                        CVHAMFData propObject = new CVHAMFData(
                                AmfType.ValObject);
                        propObject.m_array.add(new CVHAMFData(
                                "FMS/3,0,1,123", "fmsVer"));
                        propObject.m_array.add(new CVHAMFData(31.0, "capabilities"));

                        CVHAMFData statusObject = new CVHAMFData(
                                AmfType.ValObject);
                        statusObject.m_array.add(new CVHAMFData("status",
                                "level"));
                        statusObject.m_array
                                .add(new CVHAMFData(
                                        "NetConnection.Connect.Success", "code"));
                        statusObject.m_array.add(new CVHAMFData(
                                "Connection succeeded.", "description"));
                        statusObject.m_array.add(new CVHAMFData(0.0,
                                "objectEncoding"));

                        outInvoke.m_array.add(propObject);
                        outInvoke.m_array.add(statusObject);

                        respTag = new CVHAMF(3, 0L, (short) 20, 0L);
                        respTag.m_data = outInvoke.storeData();
                        queuePacket(respTag);
                    } else {
                        flvTag.m_bHandled = false;
                    }
                } else if (tempInvoke.m_array.get(0).m_csVal
                        .compareTo("releaseStream") == 0) {
                    if ((tempInvoke.m_array.size() >= 4)
                            && (tempInvoke.m_array.get(3).m_eType == AmfType.ValString)) {
                        // The stream name at index 3 is released through the shared gateway under
                        // the current appName. The reply is sent whether or not a name was given.
                        String streamName = ((CVHAMFData) tempInvoke.m_array
                                .get(3)).m_csVal;

                        streamServer.releaseStream(
                                appName, streamName);
                    }

                    CVHAMFInvoke outInvoke = new CVHAMFInvoke();
                    outInvoke.m_array.add(new CVHAMFData("_result"));
                    // The reply reuses the client's own transaction number object from index 1, so
                    // the client can match it to its request.
                    outInvoke.m_array.add(((CVHAMFData) tempInvoke.m_array
                            .get(1)));
                    outInvoke.m_array.add(new CVHAMFData(AmfType.ValNull));
                    outInvoke.m_array.add(new CVHAMFData(AmfType.ValNull));

                    respTag = new CVHAMF(3, 0L, (short) 20, 0L);
                    respTag.m_data = outInvoke.storeData();
                    queuePacket(respTag);
                } else if (tempInvoke.m_array.get(0).m_csVal
                        .compareTo("FCPublish") == 0) {
                    CVHAMFInvoke outInvoke = new CVHAMFInvoke();
                    outInvoke.m_array.add(new CVHAMFData("_result"));
                    outInvoke.m_array.add(((CVHAMFData) tempInvoke.m_array
                            .get(1)));
                    outInvoke.m_array.add(new CVHAMFData(AmfType.ValNull));
                    outInvoke.m_array.add(new CVHAMFData(AmfType.ValNull));

                    respTag = new CVHAMF(3, 0L, (short) 20, 0L);
                    respTag.m_data = outInvoke.storeData();
                    queuePacket(respTag);
                } else if (tempInvoke.m_array.get(0).m_csVal
                        .compareTo("createStream") == 0) {
                    CVHAMFInvoke outInvoke = new CVHAMFInvoke();
                    // Only the first createStream succeeds and receives stream number 1. Any later
                    // call gets an _error reply with no stream number.
                    outInvoke.m_array
                            .add(new CVHAMFData((streamId == 0) ? "_result"
                                    : "_error"));
                    outInvoke.m_array.add(((CVHAMFData) tempInvoke.m_array
                            .get(1)));
                    outInvoke.m_array.add(new CVHAMFData(AmfType.ValNull));
                    if (streamId == 0) {
                        ++streamId;
                        outInvoke.m_array.add(new CVHAMFData(streamId));
                    }

                    respTag = new CVHAMF(3, 0L, (short) 20, 0L);
                    respTag.m_data = outInvoke.storeData();
                    queuePacket(respTag);
                } else if ((tempInvoke.m_array.get(0).m_csVal
                        .compareTo("publish") == 0)
                        && (streamId > 0) && (flvTag.m_dwStreamN == streamId)) {
                    String requestedName = "";
                    boolean success = true;

                    if ((tempInvoke.m_array.size() >= 4)
                            && (tempInvoke.m_array.get(3).m_eType == AmfType.ValString)) {
                        requestedName = ((CVHAMFData) tempInvoke.m_array
                                .get(3)).m_csVal;
                    }

                    // A publish fails if this connection already publishes a name or if no name
                    // string was supplied at index 3.
                    if (publishName.length() > 0) {
                        success = false;
                    }
                    if (requestedName.length() == 0) {
                        success = false;
                    }

                    // A publisher is created only when the gateway has a relay target. Without
                    // one, a valid publish still succeeds and no publisher is attached.
                    if ((success) && (streamServer.relayTarget != null)) {
                        publisher = streamServer.createPublisher(appName,
                                connectParams, requestedName,
                                (String[]) gatewayList
                                        .toArray(new String[gatewayList
                                                .size()]), this);
                        if (publisher == null) {
                            success = false;
                        }
                    }

                    // Publish status.
                    CVHAMFInvoke outInvoke = new CVHAMFInvoke();
                    outInvoke.m_array.add(new CVHAMFData("onStatus"));
                    // The onStatus reply uses nextTransactionId and is sent on the client's
                    // stream, reporting NetStream.Publish.Start or NetStream.Publish.Badname.
                    outInvoke.m_array.add(new CVHAMFData(nextTransactionId()));
                    outInvoke.m_array.add(new CVHAMFData(AmfType.ValNull));

                    CVHAMFData statusObject = new CVHAMFData(
                            AmfType.ValObject);
                    statusObject.m_array.add(new CVHAMFData("status",
                            "level"));
                    if (success) {
                        statusObject.m_array.add(new CVHAMFData(
                                "NetStream.Publish.Start", "code"));
                    } else {
                        statusObject.m_array.add(new CVHAMFData(
                                "NetStream.Publish.Badname", "code"));
                    }
                    statusObject.m_array
                            .add(new CVHAMFData("", "description"));
                    statusObject.m_array.add(new CVHAMFData(requestedName,
                            "details"));
                    statusObject.m_array.add(new CVHAMFData(streamId,
                            "clientid"));

                    outInvoke.m_array.add(statusObject);

                    respTag = new CVHAMF(3, 0L, (short) 20, streamId);
                    respTag.m_data = outInvoke.storeData();
                    queuePacket(respTag);

                    // publishName is recorded only on success, which blocks any further publish on
                    // this connection.
                    if (success) {
                        publishName = requestedName;
                    }
                } else if ((tempInvoke.m_array.get(0).m_csVal
                        .compareTo("closeStream") == 0)
                        && (streamId > 0) && (flvTag.m_dwStreamN == streamId)) {
                    // Detaches this connection from its publisher so the publisher stops taking
                    // frames from it. publishName is not cleared.
                    if (publisher != null) {
                        publisher.detachConnection(this);
                        publisher = null;
                    }
                } else if ((tempInvoke.m_array.get(0).m_csVal
                        .compareTo("play") == 0)
                        && (streamId > 0) && (flvTag.m_dwStreamN == streamId)) {
                    // A second play while already playing is ignored, as is a play whose third
                    // argument is not null or whose fourth is not a string.
                    synchronized (stopLock) {
                        if (playing) {
                            return STATUS_OK;
                        }
                    }

                    if ((tempInvoke.m_array.size() < 4)
                            || (tempInvoke.m_array.get(2).m_eType != AmfType.ValNull)
                            || (tempInvoke.m_array.get(3).m_eType != AmfType.ValString)) {
                        return STATUS_OK;
                    }

                    // Resetting these flags makes relayMedia take a fresh base timestamp and wait
                    // for a new key frame for this play.
                    baseTimestampSet = false;
                    keyFrameSeen = false;

                    String streamName = ((CVHAMFData) tempInvoke.m_array
                            .get(3)).m_csVal;

                    // Stream begin.
                    respTag = new CVHAMF(2, 0L, (short) 4, 0L);
                    respTag.m_data = ByteBuffer.allocate(6);
                    respTag.m_data.order(ByteOrder.BIG_ENDIAN);
                    respTag.m_data.put((byte) 0);
                    respTag.m_data.put((byte) 0);
                    respTag.m_data.put((byte) 0);
                    respTag.m_data.put((byte) 0);
                    respTag.m_data.put((byte) 0);
                    respTag.m_data.put((byte) 1);
                    queuePacket(respTag);

                    // Play reset.
                    CVHAMFInvoke outInvoke = new CVHAMFInvoke();
                    outInvoke.m_array.add(new CVHAMFData("onStatus"));
                    outInvoke.m_array.add(new CVHAMFData(0.0));
                    outInvoke.m_array.add(new CVHAMFData(AmfType.ValNull));

                    CVHAMFData statusObject = new CVHAMFData(
                            AmfType.ValObject);
                    statusObject.m_array.add(new CVHAMFData("status",
                            "level"));
                    statusObject.m_array
                            .add(new CVHAMFData("NetStream.Play.Reset",
                                    "code"));
                    statusObject.m_array.add(new CVHAMFData("Playing and resetting "
                            + streamName + ".", "description"));

                    outInvoke.m_array.add(statusObject);

                    respTag = new CVHAMF(4, 0L, (short) 20, flvTag.m_dwStreamN);
                    respTag.m_data = outInvoke.storeData();
                    queuePacket(respTag);

                    // Play start.
                    outInvoke = new CVHAMFInvoke();
                    outInvoke.m_array.add(new CVHAMFData("onStatus"));
                    outInvoke.m_array.add(new CVHAMFData(0.0));
                    outInvoke.m_array.add(new CVHAMFData(AmfType.ValNull));

                    statusObject = new CVHAMFData(AmfType.ValObject);
                    statusObject.m_array.add(new CVHAMFData("status",
                            "level"));
                    statusObject.m_array.add(new CVHAMFData(
                            "NetStream.Play.Start", "code"));
                    statusObject.m_array.add(new CVHAMFData(
                            "Started playing " + streamName + ".",
                            "description"));

                    statusObject.m_array.add(new CVHAMFData(false,
                            "isFastPlay"));

                    outInvoke.m_array.add(statusObject);

                    respTag = new CVHAMF(4, 0L, (short) 20, flvTag.m_dwStreamN);
                    respTag.m_data = outInvoke.storeData();
                    queuePacket(respTag);

                    // Data start.
                    outInvoke = new CVHAMFInvoke();
                    outInvoke.m_array.add(new CVHAMFData("onStatus"));

                    statusObject = new CVHAMFData(AmfType.ValObject);
                    statusObject.m_array.add(new CVHAMFData(
                            "NetStream.Data.Start", "code"));

                    outInvoke.m_array.add(statusObject);

                    respTag = new CVHAMF(4, 0L, (short) 18, flvTag.m_dwStreamN);
                    respTag.m_data = outInvoke.storeData();
                    queuePacket(respTag);

                    // Header packets.
                    if (metadataMessage != null) {
                        respTag = new CVHAMF(metadataMessage);
                        respTag.m_dwStreamN = streamId;

                        queuePacket(respTag);
                    }
                    if (videoHeaderMessage != null) {
                        respTag = new CVHAMF(videoHeaderMessage);
                        respTag.m_dwStreamN = streamId;

                        queuePacket(respTag);
                    }
                    if (audioHeaderMessage != null) {
                        respTag = new CVHAMF(audioHeaderMessage);
                        respTag.m_dwStreamN = streamId;

                        queuePacket(respTag);
                    }

                    // playing is set only after every reply and header is queued. isPlaying
                    // therefore reports true only once the client is ready for relayMedia.
                    synchronized (stopLock) {
                        playing = true;
                    }
                } else {
                    flvTag.m_bHandled = false;
                }
            }
        } else if (flvTag.m_bType == 5) {
            // Stream begin.
            respTag = new CVHAMF(2, 0L, (short) 4, 0L);
            respTag.m_data = ByteBuffer.allocate(6);
            respTag.m_data.order(ByteOrder.BIG_ENDIAN);
            respTag.m_data.put((byte) 0);
            respTag.m_data.put((byte) 0);
            respTag.m_data.put((byte) 0);
            respTag.m_data.put((byte) 0);
            respTag.m_data.put((byte) 0);
            respTag.m_data.put((byte) 0);
            queuePacket(respTag);

            // OnBWDone.
            CVHAMFInvoke outInvoke = new CVHAMFInvoke();
            outInvoke.m_array.add(new CVHAMFData("onBWDone"));
            outInvoke.m_array.add(new CVHAMFData(0.0));
            outInvoke.m_array.add(new CVHAMFData(AmfType.ValNull));

            respTag = new CVHAMF(3, 0L, (short) 20, 0L);
            respTag.m_data = outInvoke.storeData();
            queuePacket(respTag);
        } else if ((flvTag.m_bType == 18)
                || (flvTag.m_bType == 9)
                || (flvTag.m_bType == 8)) {
            boolean result2 = false;

            // Media is accepted in two cases: a publishing client with a relay target sending on
            // its own stream, or a client with no publisher and no relay target. In the first case
            // the result of enqueueFrame decides the outcome, and in the second the packet always
            // counts as accepted.
            if (((streamId > 0) && (flvTag.m_dwStreamN == streamId)
                    && (publisher != null) && (streamServer.relayTarget != null))
                    || ((publisher == null) && (streamServer.relayTarget == null))) {
                if (publisher != null) {
                    result2 = publisher.enqueueFrame(this, flvTag);
                }
                streamServer.distribute(flvTag);

                if ((publisher == null) && (streamServer.relayTarget == null)) {
                    result2 = true;
                }
            }

            // Any other media, such as frames sent while a relay target exists but no publish
            // succeeded, or a frame the publisher refuses, sets stopRequested and stops the
            // connection.
            if (!result2) {
                synchronized (stopLock) {
                    stopRequested = true;
                }
            }
        }

        return STATUS_OK;
    }

    /**
     * Queue packet for sending.
     * 
     * @param flvTag
     *            CVHAMF to send
     * @return Long status of queuePacket
     */
    @Override
    protected long queuePacket(CVHAMF flvTag) {
        return super.queuePacket(flvTag);
    }

    /**
     * Report a connection event to the event handler or the console.
     */
    @Override
    protected void onStatus(String level, String code, String description) {
        // With a handler, every status is forwarded as is. Bandwidth usage and connection open or
        // close events are also reported a second time under the gateway's delayName, with
        // "delayConn" plus the connection index, so index 0 gives "delayConn" and index 2 gives
        // "delayConn2".
        if (eventHandler != null) {
            eventHandler.VHEvent(level, code, description);

            String indexString = (connectionIndex == 0) ? "" : Integer
                    .toString(connectionIndex);
            if (code == "bandwidthusage") {
                eventHandler.VHEvent("bandwidthusage delayConn"
                        + indexString, streamServer.delayName, description);
            } else if ((level == "connection")
                    && ((code == "close") || (code == "open"))) {
                eventHandler.VHEvent("connection delayConn"
                        + indexString, streamServer.delayName, code);
            }
        } else if (level == null) {
            System.out.println(String.format("%s %s", code, description));
        } else {
            System.out.println(String.format(
                    "connection - op: %s, code: %s, desc: %s", level, code,
                    description));
        }
        super.onStatus(level, code, description);
    }

    /**
     * Determine if playing.
     * 
     * @return playing
     */
    public boolean isPlaying() {
        synchronized (stopLock) {
            return playing;
        }
    }

    /**
     * Relay media to client.
     */
    public long relayMedia(CVHAMF flvTag) {
        // Data packets are held back until an audio or video frame has set the base timestamp.
        // Packet types other than audio, video and data are never relayed.
        if (flvTag.m_bType == 18) {
            if (!baseTimestampSet) {
                return STATUS_PENDING;
            }
        } else if ((flvTag.m_bType == 9)
                || (flvTag.m_bType == 8)) {
            // Video waits for the first key frame.
            if ((flvTag.m_bType == 9)
                    && ((flvTag.m_data.get(0) & 240) != (1 << 4))
                    && (!keyFrameSeen)) {
                return STATUS_PENDING;
            }

            // The first accepted audio or video frame fixes the base. Frames older than the base
            // are dropped.
            if (!baseTimestampSet) {
                baseTimestamp = flvTag.m_dwTimestamp;
                baseTimestampSet = true;
            }

            if (flvTag.m_dwTimestamp < baseTimestamp) {
                return STATUS_PENDING;
            }

            if (flvTag.m_bType == 9) {
                keyFrameSeen = true;
            }
        } else {
            return STATUS_PENDING;
        }

        // The frame is copied so the shared original keeps its values, then rebased and moved to
        // this client's stream. For example, with a base of 1000, a frame at 1500 is sent at 500.
        CVHAMF tempTag = new CVHAMF(flvTag);
        tempTag.m_lNo = 4;
        tempTag.m_dwTimestamp -= baseTimestamp;
        tempTag.m_dwStreamN = streamId;
        if (tempTag.m_dwTimestamp < 0) {
            return STATUS_PENDING;
        }
        return queuePacket(tempTag);
    }

    /**
     * Check the access policy before accepting the connection.
     */
    @Override
    public long connectInternal(String streamUrl, SocketChannel channel,
            boolean isPublish) {
        // A permission of zero or less rejects the connection.
        int permission = LicenseManager.getInstance().getPolicy().getConnectionPermission(
                streamUrl, channel, isPublish);
        if (permission > 0) {
            // Flag 2 allows local connections only.
            if ((permission & 2) == 2) {
                if ((channel.socket().getInetAddress().isSiteLocalAddress())
                        || (channel.socket().getInetAddress()
                                .isLoopbackAddress())) {
                    return super.connectInternal(streamUrl, channel,
                            isPublish);
                } else {
                    return ERROR_BAD_CHANNEL;
                }
            } else {
                return super.connectInternal(streamUrl, channel, isPublish);
            }
        } else {
            return ERROR_BAD_CHANNEL;
        }
    }
}

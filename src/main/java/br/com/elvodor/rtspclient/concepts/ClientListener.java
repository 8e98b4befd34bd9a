package br.com.elvodor.rtspclient.concepts;

import com.zenlelin.media.RtcpInterleavedMessage;
import com.zenlelin.media.RtpPacket;
import com.zenlelin.rtsp.InterleavedMessage;

/**
 * An interface for the receiving data from the RTSP Client.
 */
public interface ClientListener {

    /**
     * Fires RTSP Response for each RTSP request
     * @param client the client
     * @param request RTSP Request
     * @param response RTSP response for the request
     */
    public void response(Client client, Request request, Response response);

    /**
     * Fires when there an error on the request
     * @param client the client
     * @param request RTSP request
     * @param error the error
     */
    public void requestFailed(Client client, Request request, Throwable error);

    /**
     * Gets called with the media descriptor of the stream.
     * @param client the client
     * @param mediaDescriptor the media descriptor
     */
    public void mediaDescriptor(Client client, String mediaDescriptor);

    /**
     * Gets called when there is a general error
     * @param client the client
     * @param error the error
     */
    public void generalError(Client client, Throwable error);

    /**
     * Gets called when a new RTP packet is received
     * @param client the client
     * @param data the RTP packet data
     */
    public default void rtpPacket(Client client, InterleavedMessage data) {
    }

    /**
     * Gets called when a new RTP packet is received (the client reads it with media.RtpPacket.parse)
     * @param client the client
     * @param packet the RTP packet
     */
    public void rtpPacket(Client client, RtpPacket packet);

    /**
     * Gets called when a new block of RTCP packets is received
     * @param client the client
     * @param message the RTCP packets
     */
    public void rtcpPacket(Client client, RtcpInterleavedMessage message);
}

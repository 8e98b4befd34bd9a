/*
 * Default encoder behaviour: open fails with ERROR_BAD_CHANNEL, the frame size is 1024, encode
 * returns 0, and there is no output, a zero timestamp and codec id 0.
 */
package com.zenlelin.rtmp.encoder;

import com.zenlelin.rtmp.RtmpClient;

import java.nio.ByteBuffer;

public class EncoderBase {

    public long open(int[] config, String params) {
        return RtmpClient.ERROR_BAD_CHANNEL;
    }

    public int getFrameSize() {
        return 1024;
    }

    public long encode(byte[] data, long timestamp) {
        return 0;
    }

    public ByteBuffer getOutput() {
        return null;
    }

    public long getTimestamp() {
        return 0;
    }

    public int getCodecId() {
        return 0;
    }

}

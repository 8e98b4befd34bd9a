/*
 * Encodes PCM audio with the Java Speex encoder. init forces 16 kHz mono 16-bit input, takes
 * quality from an optional "q" parameter, writes the chosen rate, channels, bits and bitrate back
 * into config, and creates the encoder. init must run first, because getFrameSize and encode use
 * the encoder without a null check. encode feeds a whole PCM array, and getOutput copies whatever
 * encoded bytes are ready into a new buffer.
 */
package com.zenlelin.rtmp.encoder;

import com.zenlelin.rtmp.RtmpClient;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.xiph.speex.SpeexEncoder;

public class SpeexAudioEncoder extends Encoder {

    /**
     * Indexed by the clamped quality 0 to 10; the default quality of 4 reports 12800 in config[3].
     */
    protected int[] bitrates = new int[]{
            3950,
            5750,
            7750,
            9800,
            12800,
            16800,
            20600,
            23800,
            27800,
            34200,
            42200};
    protected SpeexEncoder encoder = null;
    protected long timestamp = 0l;

    @Override
    public long init(int[] config, String params) {
        // use only fixed params
        config[0] = 16000; // speex encode mode support only 8,16,32 -kHz
        config[1] = 1; //mono
        config[2] = 16; //signed 16 bit

        int encMode = 0;
        // With the rate fixed at 16000, the wide band branch is the one taken.
        if (config[0] <= 8000) {
            encMode = 0;            // narrow band
        } else if (config[0] <= 16000) {
            encMode = 1;            // wide band
        } else {
            encMode = 2;            // ultra wide band
        }

        int quality = 4;

        // parse parameters
        String[] args = null;
        if (params != null) {
            String[] tokens = params.split("&");
            ArrayList l = new ArrayList();
            EncoderOptions.parseParams(l, tokens, "pre/%s.speex");
            System.out.println(String.format("speex init. params: %s", l.toString()));
            args = (String[]) l.toArray(new String[0]);
        }

        // arguments
        if (args != null) {
            // A later "q" pair overrides an earlier one, and a non-numeric value throws
            // NumberFormatException out of init.
            for (int i = 0; i < args.length - 1; i += 2) {
                String key = args[i];
                String value = args[i + 1];

                if (key.compareTo("q") == 0) {
                    quality = Integer.parseInt(value);
                }
            }
        }

        // Out-of-range values are clamped, so q=15 becomes 10 and reports 42200.
        if (quality < 0) {
            quality = 0;
        }
        if (quality > 10) {
            quality = 10;
        }

        config[3] = this.bitrates[quality];

        System.out.println(String.format("speex init. bitrate: %d, samp: %d, chan: %d, bits: %d, qual: %d",
                config[3],
                config[0],
                config[1],
                config[2],
                quality
        ));

        encoder = new SpeexEncoder();

        if (!encoder.init(encMode,
                quality,
                config[0],
                config[1])) {
            // The encoder field stays set even when its init fails.
            return RtmpClient.ERROR_BAD_CHANNEL;
        }

        return RtmpClient.STATUS_OK;
    }

    @Override
    public int getFrameSize() {
        return encoder.getFrameSize();
    }

    @Override
    public long encode(byte[] pcm, long timestamp) {
        // The whole array is processed, and its length is returned as the number of bytes
        // consumed.
        encoder.processData(pcm, 0, pcm.length);
        this.timestamp = timestamp;

        return pcm.length;
    }

    @Override
    public ByteBuffer getOutput() {
        if (encoder == null) {
            return null;
        }

        // Returns null when nothing is encoded yet, so callers must check before use.
        if (encoder.getProcessedDataByteSize() <= 0) {
            return null;
        }

        ByteBuffer res = ByteBuffer.allocate(encoder.getProcessedDataByteSize());

        encoder.getProcessedData(res.array(), 0);

        return res;
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public int getCodecId() {
        return 11;
    }
}

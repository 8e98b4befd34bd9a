/*
 * Encodes 32-bit pixel frames into a block-based screen-video payload. Each frame is reduced to
 * 15-bit colors and split into a grid of blocks. Each changed block is packed as one-byte palette
 * indices or two-byte raw colors, Deflate-compressed into a fixed slot, and then all slots are
 * packed together. configure (or setParams) must run first to size the buffers from the parsed
 * options. After that, prepareFrame checks the bit budget, encodeFrame fills outputBuffer, and
 * getStatus, getBuffer and getTimestamp read the result. Across frames the encoder keeps the last
 * sent image for change detection, a bit counter and base time for rate control, the keyframe
 * clock, and the block to resume from after a frame that was cut short.
 */
package com.zenlelin.rtmp.encoder;

import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.RtmpClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.zip.Deflater;

/**
 * SVC2: frame blocks encoded with Deflate
 */
public class Svc2Encoder extends EncoderOptions {
    /**
     * Set only through setOption and read only in applyParams, so it has an effect only if set
     * before configure or setParams.
     */
    protected boolean svcOptSupported = false;
    protected int deflateLevel = 9;

    protected int width = 0;
    protected int height = 0;
    protected int bitrate = 0; // bit/s
    /**
     * Zero or less turns off the periodic keyframe reset in encodeFrame.
     */
    protected int keyint = 0; // ms, maximum keyframe interval
    /**
     * A block side is (index + 1) * 16 pixels, so index 3 gives 64; the index is also written into
     * the high nibble of the frame header.
     */
    protected int blockWidthIndex = 0;
    protected int blockHeightIndex = 0;
    /**
     * When zero or more, caps how many milliseconds of unused bitrate may pile up as credit; below
     * -1 it instead gives the first frame a head start of that many milliseconds.
     */
    protected int bitrateDelay = 200; // ms
    /**
     * Milliseconds of bitrate an interframe may spend before encoding stops and resumes at the
     * next frame; zero or less turns the limit off.
     */
    protected int minUpdate = 1000; // ms, minimum update interval
    /** Number of bits per color component. */
    protected int bits = 4;

    /**
     * During encoding this holds 5 header bytes followed by one fixed-size slot per block; after
     * encodeFrame it holds the packed payload from position 0 to the limit.
     */
    protected ByteBuffer outputBuffer;
    /**
     * Scratch space for one block's uncompressed pixels, sized for the worst case of 2 bytes per
     * pixel.
     */
    protected ByteBuffer blockBuffer;
    protected int blockPixelsW = 0;
    protected int blockPixelsH = 0;
    protected int blocksPerRow = 0;
    protected int blocksPerCol = 0;
    protected boolean isKeyFrame = false;
    protected long lastTimestamp = 0;

    protected boolean started = false;
    /**
     * Rate-control window: bitCounter counts bits sent since baseTime, and both slide forward one
     * second at a time.
     */
    protected long baseTime = 0;
    protected long bitCounter = 0;
    /**
     * Encoding-order index of the block where the last cut-short frame stopped; the next frame
     * starts there.
     */
    protected int resumeBlock = 0;
    /**
     * Image the decoder is known to hold; null forces every block to be encoded, which makes a
     * keyframe.
     */
    protected short[] previousFrame = null;

    /**
     * Maps a 15-bit color to a palette index, or to -128 when the color is sent raw; the palette's
     * 128 entries keep indices in 0..127, which leaves -128 free as the marker.
     */
    protected byte[] paletteMap = new byte[32768];
    protected long lastKeyframeTime = 0;

    /**
     * A block stores an index into this table as a single byte whose top bit must be clear, so the
     * table must not grow past 128 entries.
     */
    static protected int[] PALETTE = new int[]{
            0x000000, 0x333333, 0x666666, 0x999999, 0xCCCCCC, 0xFFFFFF,
            0x330000, 0x660000, 0x990000, 0xCC0000, 0xFF0000, 0x003300,
            0x006600, 0x009900, 0x00CC00, 0x00FF00, 0x000033, 0x000066,
            0x000099, 0x0000CC, 0x0000FF, 0x333300, 0x666600, 0x999900,
            0xCCCC00, 0xFFFF00, 0x003333, 0x006666, 0x009999, 0x00CCCC,
            0x00FFFF, 0x330033, 0x660066, 0x990099, 0xCC00CC, 0xFF00FF,
            0xFFFF33, 0xFFFF66, 0xFFFF99, 0xFFFFCC, 0xFF33FF, 0xFF66FF,
            0xFF99FF, 0xFFCCFF, 0x33FFFF, 0x66FFFF, 0x99FFFF, 0xCCFFFF,
            0xCCCC33, 0xCCCC66, 0xCCCC99, 0xCCCCFF, 0xCC33CC, 0xCC66CC,
            0xCC99CC, 0xCCFFCC, 0x33CCCC, 0x66CCCC, 0x99CCCC, 0xFFCCCC,
            0x999933, 0x999966, 0x9999CC, 0x9999FF, 0x993399, 0x996699,
            0x99CC99, 0x99FF99, 0x339999, 0x669999, 0xCC9999, 0xFF9999,
            0x666633, 0x666699, 0x6666CC, 0x6666FF, 0x663366, 0x669966,
            0x66CC66, 0x66FF66, 0x336666, 0x996666, 0xCC6666, 0xFF6666,
            0x333366, 0x333399, 0x3333CC, 0x3333FF, 0x336633, 0x339933,
            0x33CC33, 0x33FF33, 0x663333, 0x993333, 0xCC3333, 0xFF3333,
            0x003366, 0x336600, 0x660033, 0x006633, 0x330066, 0x663300,
            0x336699, 0x669933, 0x993366, 0x339966, 0x663399, 0x996633,
            0x6699CC, 0x99CC66, 0xCC6699, 0x66CC99, 0x9966CC, 0xCC9966,
            0x99CCFF, 0xCCFF99, 0xFF99CC, 0x99FFCC, 0xCC99FF, 0xFFCC99,

            0x111111, 0x222222, 0x444444, 0x555555, 0xaaaaaa, 0xbbbbbb,
            0xdddddd, 0xeeeeee
    };

    /**
     * 15bit palette.
     */
    protected short[] paletteRgb15 = new short[PALETTE.length];

    public Svc2Encoder() {
        // Packs each entry to 15 bits from the top 5 bits of each byte, with the lowest byte
        // landing in bits 0-4; for example, 0xFF0000 becomes 0x7C00.
        for (int i = 0; i < PALETTE.length; i++) {
            paletteRgb15[i] = (short) (
                    ((PALETTE[i] >> 3) & 0x001f) |
                            ((PALETTE[i] >> 6) & 0x03e0) |
                            ((PALETTE[i] >> 9) & 0x7c00));
        }
    }

    /**
     * Every option is reset to its default before parsing, so an option missing from params falls
     * back to its default rather than keeping an earlier value.
     */
    protected void applyParams(String params) {
        bitrate = 400000;
        keyint = 10000;
        blockWidthIndex = 3;
        blockHeightIndex = 3;
        deflateLevel = 9;
        bitrateDelay = 1000;
        bits = 1;
        minUpdate = 1000;

        String[] pars = null;
        if (params != null) {
            // After filtering, the items are read as alternating key and value; an odd trailing
            // item is ignored, and Integer.parseInt throws on a non-numeric value.
            pars = params.split("&");
            ArrayList<String> filtered = new ArrayList<String>();
            parseParams(filtered, pars, "pre/%s.svc2");
            System.out.println(String.format("svc2 init. params: %s", filtered.toString()));
            pars = filtered.toArray(new String[0]);
        }
        int optimize = 0;
        if (pars != null) {
            for (int i = 0; i < pars.length - 1; i += 2) {
                String key = pars[i];
                String value = pars[i + 1];
                if (key.compareTo("bitrate") == 0)
                    bitrate = Integer.parseInt(value) * 1000;
                else if (key.compareTo("keyint") == 0)
                    keyint = Integer.parseInt(value);
                else if (key.compareTo("bl") == 0) {
                    // "bl" takes two comma-separated indices; any other count leaves both
                    // unchanged.
                    String[] ss = value.split(",");
                    if (ss.length == 2) {
                        blockWidthIndex = Integer.parseInt(ss[0]);
                        blockHeightIndex = Integer.parseInt(ss[1]);
                    }
                } else if (key.compareTo("zrate") == 0)
                    deflateLevel = Integer.parseInt(value);
                else if (key.compareTo("bbuf") == 0)
                    bitrateDelay = Integer.parseInt(value);
                else if (key.compareTo("bits") == 0)
                    bits = Integer.parseInt(value);
                else if (key.compareTo("upd") == 0)
                    minUpdate = Integer.parseInt(value);
                else if (key.compareTo("optimize") == 0)
                    optimize = Integer.parseInt(value);
            }
        }
        // Each index must fit the 4-bit nibble it occupies in the header.
        if (blockWidthIndex < 0)
            blockWidthIndex = 0;
        if (blockHeightIndex < 0)
            blockHeightIndex = 0;
        if (blockWidthIndex > 15)
            blockWidthIndex = 15;
        if (blockHeightIndex > 15)
            blockHeightIndex = 15;
        // A block's compressed size is a 16-bit field, and deflate may not shrink a noisy block
        // (2 bytes a pixel plus its growth), so the longer side shrinks until that still fits.
        while ((blockWidthIndex + 1) * (blockHeightIndex + 1) * 512 * 1001 / 1000 + 13 > 0xffff) {
            // Worked case: 15,15 shrinks alternately to 10,10, which gives 121 units, 62026 bytes
            // and 176x176-pixel blocks.
            if (blockWidthIndex >= blockHeightIndex)
                blockWidthIndex--;
            else
                blockHeightIndex--;
        }
        // A channel has only 5 bits, so 1..5 is the usable range.
        if (bits < 1)
            bits = 1;
        if (bits > 5)
            bits = 5;

        // With bit 0 of optimize set and support reported, periodic keyframes stop and keyframes
        // then come only from ForceKeyframe or a grid change.
        if (((optimize & 1) != 0 && svcOptSupported))
            keyint = 0;
        System.out.println(String.format("svc2 init. block size: %d x %d pixels, zrate: %d, bitrate delay: %d, bits: %d, min update: %d",
                (blockWidthIndex + 1) * 16, (blockHeightIndex + 1) * 16, deflateLevel, bitrateDelay, bits, minUpdate));

        for (int i = 0; i < paletteMap.length; i++)
            paletteMap[i] = -128;
        // With a single bit per channel, every one of the 32768 colors is mapped to its nearest
        // palette entry, so no entry stays at -128.
        if (bits == 1) {
            int[][] indexedPalette = new int[PALETTE.length][3];
            for (int i = 0; i < PALETTE.length; i++) {
                indexedPalette[i][0] = PALETTE[i] & 0xff;
                indexedPalette[i][1] = (PALETTE[i] >> 8) & 0xff;
                indexedPalette[i][2] = (PALETTE[i] >> 16) & 0xff;
            }
            for (int i = 0; i < paletteMap.length; i++) {
                // Each 5-bit channel is widened to 8 bits by repeating its top 3 bits, so 31
                // becomes 0xFF and 16 becomes 0x84.
                int r5 = ((i << 3) & 0xf8) + ((i >> 2) & 0x07);
                int g5 = ((i >> 2) & 0xf8) + ((i >> 7) & 0x07);
                int b5 = ((i >> 7) & 0xf8) + ((i >> 12) & 0x07);

                // The distance is the largest single-channel difference; the strict comparison
                // below keeps the lowest index on ties.
                int distance = Math.max(Math.max(Math.abs(indexedPalette[0][0] - r5),
                        Math.abs(indexedPalette[0][1] - g5)),
                        Math.abs(indexedPalette[0][2] - b5));
                paletteMap[i] = 0;

                for (int k = 1; k < indexedPalette.length; k++) {
                    int dis = Math.max(Math.max(Math.abs(indexedPalette[k][0] - r5),
                            Math.abs(indexedPalette[k][1] - g5)),
                            Math.abs(indexedPalette[k][2] - b5));
                    if (distance > dis) {
                        distance = dis;
                        paletteMap[i] = (byte) k;
                    }
                }

            }

        } else {
            int[] pal = PALETTE;

            // Keeps the top bits of each channel: 0x18 for bits=2, 0x1C for 3, 0x1E for 4 and 0x1F
            // for 5.
            int mask = ((0x1f << (5 - bits)) & 0x1f);

            mask = mask | (mask << 5) | (mask << 10);
            short[] bitmap = new short[pal.length];
            for (int i = 0; i < pal.length; i++) {
                bitmap[i] = (short) (
                        ((pal[i] >> 3) & 0x001f) |
                                ((pal[i] >> 6) & 0x03e0) |
                                ((pal[i] >> 9) & 0x7c00));

                bitmap[i] &= mask;

            }

            // The kept top bits are copied into the cleared low bits, so a full channel becomes
            // 11110 instead of 11000 (bits=2) or 11100 (bits=3).
            if (bits == 2) {
                for (int i = 0; i < bitmap.length; i++)
                    bitmap[i] |= (bitmap[i] & 0x6318) >> 2;
            } else if (bits == 3) {
                for (int i = 0; i < bitmap.length; i++)
                    bitmap[i] |= (bitmap[i] & 0x4210) >> 3;
            }
            // Only palette colors are given an index, and when two collapse to the same value the
            // lower index wins; encodeFrame applies the same mask and fill, so frame colors hit
            // these keys.
            for (int i = 0; i < bitmap.length; i++) {
                if (paletteMap[bitmap[i]] == -128)
                    paletteMap[bitmap[i]] = (byte) i;
            }
        }
    }

    @Override
    public long configure(int width, int height, int fps, String params) {
        this.width = width;
        this.height = height;

        applyParams(params);

        started = false;
        isKeyFrame = false;
        baseTime = 0;
        bitCounter = 0;
        blockPixelsW = (blockWidthIndex + 1) * 16;
        blockPixelsH = (blockHeightIndex + 1) * 16;
        blocksPerRow = (this.width + blockPixelsW - 1) / blockPixelsW;
        blocksPerCol = (this.height + blockPixelsH - 1) / blockPixelsH;
        int blockPlaneSize = blockPixelsW * 2 * blockPixelsH;
        blockBuffer = ByteBuffer.allocate(blockPlaneSize);
        outputBuffer = ByteBuffer.allocate(
                (blockPlaneSize + blockPlaneSize / 1000 + 12 + 3) * blocksPerRow * blocksPerCol + 5);
        // With nothing remaining, getStatus reports no output until a frame is encoded.
        outputBuffer.position(outputBuffer.limit());
        previousFrame = null;
        resumeBlock = 0;

        return 0L;
    }

    @Override
    public long setParams(String params) {
        int oldWidthIndex = blockWidthIndex;
        int oldHeightIndex = blockHeightIndex;
        applyParams(params);
        if (oldWidthIndex != blockWidthIndex || oldHeightIndex != blockHeightIndex) {
            ByteBuffer oldBuffer = outputBuffer;
            blockPixelsW = (blockWidthIndex + 1) * 16;
            blockPixelsH = (blockHeightIndex + 1) * 16;
            blocksPerRow = (width + blockPixelsW - 1) / blockPixelsW;
            blocksPerCol = (height + blockPixelsH - 1) / blockPixelsH;
            int blockPlaneSize = blockPixelsW * 2 * blockPixelsH;
            blockBuffer = ByteBuffer.allocate(blockPlaneSize);
            // Bytes of the previous output not yet read are moved into the new buffer and stay
            // readable from position 0; the max keeps room for them.
            outputBuffer = ByteBuffer.allocate(Math.max((blockPlaneSize + blockPlaneSize / 1000 + 12 + 3) * blocksPerRow * blocksPerCol + 5, oldBuffer.remaining()));
            if (oldBuffer.remaining() > 0) {
                outputBuffer.put(oldBuffer);
                outputBuffer.flip();
            } else
                outputBuffer.position(outputBuffer.limit());
            // The grid changed, so the next frame must be a full keyframe.
            previousFrame = null;
            resumeBlock = 0;
        }
        return 0L;
    }

    @Override
    public long prepareFrame(long timestamp) {
        if (!started)
            return RtmpClient.STATUS_OK;

        double outputSize = (double) (timestamp - baseTime) / 1000 * bitrate;
        if (outputSize < bitCounter)
            return RtmpClient.STATUS_PENDING;
        return RtmpClient.STATUS_OK;
    }

    @Override
    public long encodeFrame(int[] encoderFramebuffer, int palette, long timestamp, int flags) {
        if (outputBuffer == null)
            return RtmpClient.ERROR_INVALID_PACKET;
        if (palette != 0)
            return RtmpClient.ERROR_BAD_STATE;
        // A null frame leaves the output empty, so getStatus returns 0.
        if (encoderFramebuffer == null) {
            outputBuffer.position(0);
            outputBuffer.limit(0);
            return 0L;
        }

        if (started) {
            // A forced keyframe also restarts the keyint clock from this timestamp.
            if ((flags & CodecFlag.ForceKeyframe.getValue()) != 0) {
                previousFrame = null;
                resumeBlock = 0;
                lastKeyframeTime = timestamp;
            }
            double outputSize = (double) (timestamp - baseTime) / 1000 * bitrate;
            // Over budget: the output is emptied and the frame is dropped without touching
            // previousFrame.
            if (outputSize < bitCounter) // Skip Frame
            {
                outputBuffer.limit(0);
                isKeyFrame = false;
                return RtmpClient.STATUS_PENDING;
            }
            // Example: at 400000 bit/s with a 1000 ms delay, 2 s of idle time gives delta 800000,
            // so bitCounter rises by 400000 and only 1 s of credit remains.
            if (bitrateDelay >= 0) {
                double delta = outputSize - bitCounter;
                if (delta > (double) bitrate * bitrateDelay / 1000) {
                    bitCounter += delta - (double) bitrate * bitrateDelay / 1000;
                }
            }
            // Moves the window one second at a time and discounts a second's bits each step,
            // keeping both values small.
            while (timestamp - baseTime > 1000) {
                baseTime += 1000;
                bitCounter -= bitrate;
            }
            if (keyint > 0) {
                // Advancing by whole intervals catches up after a long gap while keeping keyframes
                // on the keyint grid.
                while (lastKeyframeTime + keyint <= timestamp) {
                    previousFrame = null;
                    resumeBlock = 0;
                    lastKeyframeTime += keyint;
                }
            }
        } else {
            baseTime = timestamp;
            lastKeyframeTime = timestamp;
            bitCounter = 0;
            // A negative count is credit; for example, -2000 ms at 400000 bit/s lets 800000 bits
            // pass before frames are throttled.
            if (bitrateDelay < -1) {
                bitCounter = (long) ((double) bitrate * bitrateDelay / 1000);
            }
            started = true;
            previousFrame = null;
            resumeBlock = 0;
        }

        // The one-bit mode keeps all 5 bits, because the palette lookup below does the reduction.
        int mask = ((0x1f << (5 - bits)) & 0x1f);
        if (bits == 1)
            mask = 0x0000001f;
        mask = mask | (mask << 5) | (mask << 10);

        short[] image = new short[encoderFramebuffer.length];
        for (int i = 0; i < encoderFramebuffer.length; i++) {
            image[i] = (short) (
                    ((encoderFramebuffer[i] >> 3) & 0x001f) |
                            ((encoderFramebuffer[i] >> 6) & 0x03e0) |
                            ((encoderFramebuffer[i] >> 9) & 0x7c00));
            image[i] &= mask;
        }
        // Each pixel becomes its nearest palette color, so it later encodes as a single index
        // byte.
        if (bits == 1) {
            for (int i = 0; i < image.length; i++)
                if (paletteMap[image[i]] != -128)
                    image[i] = paletteRgb15[paletteMap[image[i]]];
        } else if (bits == 2) {
            for (int i = 0; i < image.length; i++)
                image[i] |= (image[i] & 0x6318) >> 2;
        } else if (bits == 3) {
            for (int i = 0; i < image.length; i++)
                image[i] |= (image[i] & 0x4210) >> 3;
        }

        // Header: byte 0 holds the block width index in its high nibble and width bits 8-11 in its
        // low nibble, so width and height are limited to 4095; byte 4 is the pixel format, 0.
        outputBuffer.limit(outputBuffer.capacity());
        outputBuffer.position(0);
        // image width
        outputBuffer.put((byte) (
                (blockWidthIndex << 4) +
                        (((width >> 8) & 0x0f) << 0))
        );
        outputBuffer.put((byte) (width & 255));

        // image height
        outputBuffer.put((byte) (
                (blockHeightIndex << 4) +
                        (((height >> 8) & 0x0f) << 0))
        );
        outputBuffer.put((byte) (height & 255));
        //pixformat
        outputBuffer.put((byte) 0);

        // Big-endian order puts the 0x8000 raw marker into a raw color's first byte, which tells
        // it apart from an index byte of 0..127.
        blockBuffer.order(ByteOrder.BIG_ENDIAN);
        boolean forcedStop = false;
        int blocksToEncode = blocksPerRow * blocksPerCol;
        // Encoding starts from the block where the previous frame stopped, then wraps around.
        int firstIsKey = resumeBlock;
        resumeBlock = 0;
        // This is the largest compressed output a slot accepts: the raw size plus 0.1% plus 12
        // bytes; each slot also has 3 more bytes for length and flag.
        int blockHeaderSize = blockPixelsW * 2 * blockPixelsH;
        blockHeaderSize += blockHeaderSize / 1000 + 12;

        // Every slot's length starts at zero, so blocks not encoded are sent as empty, unchanged
        // blocks.
        for (int n = 0; n < blocksToEncode; n++) {
            outputBuffer.position(5 + n * (blockHeaderSize + 3));
            outputBuffer.putShort((short) 0);
        }
        // Counts the header plus the 2 length bytes that every block always takes.
        int encoderOutputSize = 5 + blocksToEncode * 2;
        int estimatedMinimalFrameSize = 0;
        // Bitrate per millisecond times minUpdate, in bytes; 400000 bit/s and 1000 ms give 50000
        // bytes, and the long product avoids int overflow.
        if (minUpdate > 0)
            estimatedMinimalFrameSize = (int) ((long) bitrate * minUpdate / 8000);
        for (int n = 0; n < blocksToEncode; n++) {

            int nn = (n + firstIsKey) % blocksToEncode;
            int x = (nn % blocksPerRow);
            // y counts block rows starting from the last framebuffer row and moving toward row 0,
            // and the last of these takes the leftover rows; with height 480 and 64-pixel blocks,
            // y=7 covers rows 31 down to 0.
            int y = blocksPerCol - nn / blocksPerRow - 1;
            int deltaX = x + 1 < blocksPerRow ? blockPixelsW : width - x * blockPixelsW;
            int deltaY = y + 1 < blocksPerCol ? blockPixelsH : height - y * blockPixelsH;
            // Index of the block's first pixel; each later block line steps back one framebuffer
            // row.
            int wapOffset = (height - 1 - blockPixelsH * y) * width + (x * blockPixelsW);

            boolean isDirtyBlock = false;

            // The scan stops at the first pixel that differs from previousFrame.
            if (previousFrame != null) {
                for (int yy = 0; yy < deltaY; yy++) {
                    int wapPtr = wapOffset - width * yy;

                    for (int xx = 0; xx < deltaX; xx++) {
                        if (image[wapPtr] != previousFrame[wapPtr]) {
                            isDirtyBlock = true;
                            break;
                        }
                        wapPtr++;
                    }
                    if (isDirtyBlock)
                        break;
                }
            } else
                isDirtyBlock = true;

            if (isDirtyBlock) {

                blockBuffer.clear();

                for (int yy = 0; yy < deltaY; yy++) {
                    int wapPtr = wapOffset - width * yy;

                    for (int xx = 0; xx < deltaX; xx++) {
                        // A palette color is written as one byte; any other color is written as
                        // two bytes with the top bit set.
                        if (paletteMap[image[wapPtr]] != -128)
                            blockBuffer.put(paletteMap[image[wapPtr]]);
                        else
                            blockBuffer.putShort((short) (image[wapPtr] | 0x8000));
                        wapPtr++;
                    }
                }
                blockBuffer.flip();

                // Slots are placed by grid position, not encoding order, so the output order does
                // not depend on the rotation.
                int blockOffset = y * blocksPerRow + x;

                Deflater deflater = new Deflater(deflateLevel);
                deflater.setInput(blockBuffer.array(), 0, blockBuffer.limit());
                deflater.finish();

                outputBuffer.position(5 + blockOffset * (blockHeaderSize + 3));
                // Deflate writes past the 3-byte prefix without moving the position; the +1 counts
                // the 0x10 flag byte stored after the length.
                int compressedBlockSize = deflater.deflate(outputBuffer.array(),
                        outputBuffer.position() + 3, blockHeaderSize) + 1;
                deflater.end();

                outputBuffer.put((byte) ((compressedBlockSize & 0xff00) >> 8));
                outputBuffer.put((byte) ((compressedBlockSize & 0xff)));
                outputBuffer.put((byte) (0x10));

                encoderOutputSize += compressedBlockSize;
                // Only interframes can be cut short, and keyframes are always complete; the stop
                // block becomes the start of the next frame.
                if (estimatedMinimalFrameSize > 0 && previousFrame != null && encoderOutputSize > estimatedMinimalFrameSize) {
                    forcedStop = true;
                    resumeBlock = nn;
                    break;
                }
            }
        }
        // Packs the slots into a single run, with each block's length, flag and data placed one
        // after another.
        outputBuffer.position(5);
        for (int n = 0; n < blocksToEncode; n++) {
            int blockOffset = 5 + n * (blockHeaderSize + 3);
            int compressedBlockSize = (((int) outputBuffer.array()[blockOffset] & 0xff) << 8)
                    | ((int) outputBuffer.array()[blockOffset + 1] & 0xff);
            // After a cut, the blocks that were sent are copied into previousFrame, so they count
            // as delivered; unsent blocks keep their old pixels and remain dirty.
            if (forcedStop && compressedBlockSize > 0) {
                int x = (n % blocksPerRow);
                int y = n / blocksPerRow;
                int deltaX = x + 1 < blocksPerRow ? blockPixelsW : width - x * blockPixelsW;
                int deltaY = y + 1 < blocksPerCol ? blockPixelsH : height - y * blockPixelsH;
                int wapOffset = (height - 1 - blockPixelsH * y) * width + (x * blockPixelsW);
                for (int yy = 0; yy < deltaY; yy++) {
                    int wapPtr = wapOffset - width * yy;
                    for (int xx = 0; xx < deltaX; xx++) {
                        previousFrame[wapPtr] = image[wapPtr];
                        wapPtr++;
                    }
                }
            }
            // Each slot starts at or after the write cursor, so data only moves toward the start;
            // an empty slot still leaves its two zero length bytes.
            if (blockOffset != outputBuffer.position())
                outputBuffer.put(outputBuffer.array(), blockOffset, compressedBlockSize + 2);
            else
                outputBuffer.position(outputBuffer.position() + compressedBlockSize + 2);
        }

        isKeyFrame = (previousFrame == null);

        // A keyframe sent while bitCounter is still negative and keyint is 0 is not charged
        // against the budget.
        if (bitCounter >= 0 || !isKeyFrame || keyint != 0)
            bitCounter += outputBuffer.position() * 8;

        outputBuffer.limit(outputBuffer.position());
        outputBuffer.position(0);

        lastTimestamp = timestamp;
        // After a complete frame the new image replaces previousFrame; after a cut, previousFrame
        // was already updated block by block.
        if (!forcedStop)
            previousFrame = image;

        return RtmpClient.STATUS_OK;
    }

    @Override
    public long getStatus() {
        if (outputBuffer == null)
            return 0;
        if (outputBuffer.remaining() == 0)
            return 0;
        return (isKeyFrame ? 1 : 2);
    }

    @Override
    public ByteBuffer getBuffer() {
        return outputBuffer;
    }

    @Override
    public long getTimestamp() {
        return lastTimestamp;
    }

    @Override
    public int getCodecId() {
        return 6;
    }

    @Override
    public void setMetadata(CVHAMFData meta) {
        meta.m_array.add(new CVHAMFData((double) bitrate / 1000, "videodatarate"));
    }

    @Override
    public void setOption(String name, String value) {
        if (name == null)
            return;

        if (name.compareTo("isSupportedSvcOpt") == 0 && value != null)
            svcOptSupported = Integer.parseInt(value) != 0;
    }

    /**
     * Returns the shared static array itself; changing its entries affects every instance, but
     * only palette tables built after the change.
     */
    static public int[] getPalette() {
        return PALETTE;
    }

}

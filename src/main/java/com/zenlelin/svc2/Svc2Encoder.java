/*
 * Encodes frames of packed 24-bit color ints into a block-based video format. Each frame is cut to
 * 15-bit color, split into a grid of blocks, and only the blocks that differ from the last sent
 * frame are deflate-compressed into the output. configure must run first: it parses the options,
 * builds the color lookup table and sizes the block and output buffers that every encodeFrame call
 * reuses. prepareFrame and encodeFrame share a bit budget (startTime, bitDebt), so frames are
 * skipped or cut short to hold the bitrate. previousFrame and resumeBlock carry the diff state
 * from one frame to the next, and getBuffer, getStatus and getTimestamp report the frame just
 * produced.
 */
package com.zenlelin.svc2;

import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.rtmp.encoder.CodecFlag;
import com.zenlelin.rtmp.encoder.EncoderOptions;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.zip.Deflater;

// SVC2 encoder
public class Svc2Encoder extends EncoderOptions {

    // encoding settings
    protected int deflateLevel = 9;
    protected int width = 0;                            // source width
    protected int height = 0;                           // source height
    /**
     * Bits per second; configure turns the kbit/s option into this by multiplying by 1000.
     */
    protected int bitrate = 0;
    /**
     * Milliseconds between forced full frames; 0 turns the forced full frames off.
     */
    protected int keyInterval = 0;
    /**
     * A block side is (code + 1) * 16 pixels; configure clamps the code to 0..15 and may shrink it
     * further.
     */
    protected int blockWidthCode = 0;
    protected int blockHeightCode = 0;
    /**
     * A negative value turns off the cap on unused budget, and a value below -1 also starts the
     * stream with a bit credit.
     */
    protected int bufferDelay = 200;                    // buffer delay (in ms)
    /**
     * 0 turns off the per-frame size cap that lets a delta frame stop partway.
     */
    protected int updateInterval = 1000;                // min update interval (in ms)
    protected int colorBits = 4;                        // color depth in bits
    // 1 = map colors to the palette
    // 2..5 = bits kept per color channel
    // working data
    protected ByteBuffer outputBuffer;
    /**
     * Holds one raw block at two bytes a pixel, the largest form a pixel can take.
     */
    protected ByteBuffer blockBuffer;
    protected int blockWidth = 0;                       // block size
    protected int blockHeight = 0;
    /**
     * Rounded up, so the last column and the last row may hold partial blocks.
     */
    protected int blocksPerRow = 0;
    protected int blockRows = 0;
    // control data
    protected boolean keyFrame = false;
    protected long frameTimestamp = 0;
    protected boolean started = false;
    protected long startTime = 0;
    /**
     * Bits charged so far against the sliding one-second window; it can go negative.
     */
    protected long bitDebt = 0;
    /**
     * The block index where the next frame starts, set when a frame was cut short.
     */
    protected int resumeBlock = 0;
    // processing buffers
    protected short previousFrame[] = null;
    /**
     * Indexed by a 15-bit color; 0x80 marks a color with no palette entry, and every real index
     * stays below it.
     */
    protected byte paletteIndex[] = new byte[32768];
    /**
     * Time of the last scheduled full frame, advanced in keyInterval steps.
     */
    protected long keyFrameTime = 0;

    // used color map
    protected int palette[];

    // 15-bit color palette
    protected short palette15[];


    // initialize palette
    public Svc2Encoder() {
        // 128 colors, so each index from 0 to 127 fits in a byte without reaching the 0x80 marker.
        palette = new int[] {
            0x000000, 0x333333,
            0x666666, 0x999999,
            0xCCCCCC, 0xFFFFFF,
            0x330000, 0x660000,
            0x990000, 0xCC0000,
            0xFF0000, 0x003300,
            0x006600, 0x009900,
            0x00CC00, 0x00FF00,
            0x000033, 0x000066,
            0x000099, 0x0000CC,
            0x0000FF, 0x333300,
            0x666600, 0x999900,
            0xCCCC00, 0xFFFF00,
            0x003333, 0x006666,
            0x009999, 0x00CCCC,
            0x00FFFF, 0x330033,
            0x660066, 0x990099,
            0xCC00CC, 0xFF00FF,
        // remaining colors
            0xFFFF33, 0xFFFF66, 0xFFFF99, 0xFFFFCC,
            0xFF33FF, 0xFF66FF, 0xFF99FF, 0xFFCCFF,
            0x33FFFF, 0x66FFFF, 0x99FFFF, 0xCCFFFF,
            0xCCCC33, 0xCCCC66, 0xCCCC99, 0xCCCCFF,
            0xCC33CC, 0xCC66CC, 0xCC99CC, 0xCCFFCC,
            0x33CCCC, 0x66CCCC, 0x99CCCC, 0xFFCCCC,
            0x999933, 0x999966, 0x9999CC, 0x9999FF,
            0x993399, 0x996699, 0x99CC99, 0x99FF99,
            0x339999, 0x669999, 0xCC9999, 0xFF9999,
            0x666633, 0x666699, 0x6666CC, 0x6666FF,
            0x663366, 0x669966, 0x66CC66, 0x66FF66,
            0x336666, 0x996666, 0xCC6666, 0xFF6666,
            0x333366, 0x333399, 0x3333CC, 0x3333FF,
            0x336633, 0x339933, 0x33CC33, 0x33FF33,
            0x663333, 0x993333, 0xCC3333, 0xFF3333,
            0x003366, 0x336600, 0x660033, 0x006633,
            0x330066, 0x663300, 0x336699, 0x669933,
            0x993366, 0x339966, 0x663399, 0x996633,
            0x6699CC, 0x99CC66, 0xCC6699, 0x66CC99,
            0x9966CC, 0xCC9966, 0x99CCFF, 0xCCFF99,
            0xFF99CC, 0x99FFCC, 0xCC99FF, 0xFFCC99,
            0x111111, 0x222222, 0x444444, 0x555555,
            0xAAAAAA, 0xBBBBBB, 0xDDDDDD, 0xEEEEEE,
        };

        palette15 = new short[palette.length];

        for (int i = 0; i < palette.length; i++) {
            // Takes the top 5 bits of each byte; for example 0xCC0000 becomes 0x6400 (0xCC's top
            // bits 11001 placed in bits 10-14).
            palette15[i] = (short)(((palette[i]>>3) & 0x001F) | ((palette[i]>>6) & 0x03E0) | ((palette[i]>>9) & 0x7C00));
        }
    }


    // open encoder
    // options (name&value pairs, presets are loaded from pre/%s.svc2):
    //      bitrate=%d  bitrate in kbit/s
    //      keyint=%d   keyframe interval in ms, default = 10000
    //      bl=%d,%d    block width and height codes, range 0 to 15, default = 3,3
    //      zrate=%d    zlib compression level
    //      bbuf=%d     bitrate delay in ms
    //      bits=%d     color depth, range 1 to 5
    //      upd=%d      min update interval in ms
    @Override
    public long configure(int width, int height, int timescale, String options) {
        // Every call resets all settings to these defaults before applying the options, so they
        // override the field initializers.
        this.width = width;
        this.height = height;
        bitrate = 400000;
        keyInterval = 10000;
        blockWidthCode = 3;
        blockHeightCode = 3;
        deflateLevel = 9;
        bufferDelay = 1000;
        colorBits = 1;
        updateInterval = 1000;

        String opts[] = null;

        if (options != null) {
            String o[] = options.split("&");

            ArrayList<String> m = new ArrayList<String>();
            parseParams(m, o, "pre/%s.svc2");
            System.out.println(String.format("svc2 init. params: %s", m.toString()));
            opts = m.toArray(new String[0]);
        }

        // Options come as name, value pairs; a trailing name without a value is skipped, unknown
        // names are ignored, a later duplicate wins, and a non-numeric value throws
        // NumberFormatException.
        if (opts != null)
            for (int i = 0; i < opts.length - 1; i += 2) {
                String name = opts[i];
                String value = opts[i + 1];

                if (name.compareTo("bitrate") == 0)
                    bitrate = Integer.parseInt(value) * 1000;
                else if (name.compareTo("keyint") == 0)
                    keyInterval = Integer.parseInt(value);
                else if (name.compareTo("bl") == 0) {
                    String bl[] = value.split(",");
                    // Only a pair such as "4,2" is applied; any other form keeps the previous
                    // codes.
                    if (bl.length == 2) {
                        blockWidthCode = Integer.parseInt(bl[0]);
                        blockHeightCode = Integer.parseInt(bl[1]);
                    }
                }
                else if (name.compareTo("zrate") == 0)
                    deflateLevel = Integer.parseInt(value);
                else if (name.compareTo("bbuf") == 0)
                    bufferDelay = Integer.parseInt(value);
                else if (name.compareTo("bits") == 0)
                    colorBits = Integer.parseInt(value);
                else if (name.compareTo("upd") == 0)
                    updateInterval = Integer.parseInt(value);
            }

        if (blockWidthCode < 0)
            blockWidthCode = 0;
        if (blockHeightCode < 0)
            blockHeightCode = 0;
        if (blockWidthCode > 15)
            blockWidthCode = 15;
        if (blockHeightCode > 15)
            blockHeightCode = 15;
        // A block's compressed size is a 16-bit field, and deflate may not shrink a noisy block
        // (2 bytes a pixel plus its growth), so the longer side shrinks until that still fits.
        while ((blockWidthCode + 1) * (blockHeightCode + 1) * 512 * 1001 / 1000 + 13 > 0xffff) {
            // Shrinks the longer side first; from 15,15 this stops at 10,10, a 176 x 176 block,
            // since 121 * 512 * 1001 / 1000 + 13 = 62026 fits.
            if (blockWidthCode >= blockHeightCode)
                blockWidthCode--;
            else
                blockHeightCode--;
        }

        if (colorBits < 1)
            colorBits = 1;
        if (colorBits > 5)
            colorBits = 5;

        System.out.println(String.format("svc2 init. block size: %d x %d pixels, zrate: %d, bitrate delay: %d, bits: %d, min update: %d",
                (blockWidthCode + 1) * 16, (blockHeightCode + 1) * 16,
                deflateLevel, bufferDelay, colorBits, updateInterval));

        // clear palette tables
        for (int i = 0; i < paletteIndex.length; i++)
            paletteIndex[i] = (byte) 0x80;

        // With one bit every 15-bit color gets its nearest palette entry, so no table slot keeps
        // the 0x80 marker.
        if (colorBits == 1) {
            int palette24[][] = new int[palette.length][3];

            for (int i = 0; i < palette.length; i++) {
                palette24[i][0] = (palette[i] & 0xff);
                palette24[i][1] = ((palette[i] >> 8) & 0xff);
                palette24[i][2] = ((palette[i] >> 16) & 0xff);
            }

            for (int i = 0; i < paletteIndex.length; i++) {
                // Widens each 5-bit channel to 8 bits by copying its top 3 bits into the low ones;
                // 0x7FFF gives 255, 255, 255 and matches white at distance 0.
                int ri = ((i << 3) & 0xF8) + ((i >> 2) & 7);
                int gi = ((i >> 2) & 0xF8) + ((i >> 7) & 7);
                int bi = ((i >> 7) & 0xF8) + ((i >> 12) & 7);

                // Distance is the largest channel gap; the strict comparison below keeps the lower
                // index on ties.
                int mind = Math.max(Math.max(Math.abs(palette24[0][0] - ri), Math.abs(palette24[0][1] - gi)), Math.abs(palette24[0][2] - bi));
                paletteIndex[i] = 0;

                for (int j = 1; j < palette24.length; j++) {
                    int d = Math.max(Math.max(Math.abs(palette24[j][0] - ri), Math.abs(palette24[j][1] - gi)), Math.abs(palette24[j][2] - bi));

                    if (mind > d) {
                        paletteIndex[i] = (byte) j;
                        mind = d;
                    }
                }
            }
        } else {
            // hardcoded palette
            int pal[] = palette;

            // For two bits the channel mask is 0x18 and the full mask 0x6318, the same mask
            // encodeFrame applies to the pixels.
            int mask = (0x1F << (5 - colorBits)) & 0x1F;
            mask |= (mask << 5) | (mask << 10);

            // This local array hides the field, so the field keeps the full 15-bit palette that
            // the one-bit mode uses.
            short palette15[] = new short[pal.length];

            for (int i = 0; i < pal.length; i++) {
                palette15[i] = (short)(((pal[i]>>3) & 0x001F) | ((pal[i]>>6) & 0x03E0) | ((pal[i]>>9) & 0x7C00));
                palette15[i] &= mask;
            }

            // Copies the kept top bits into lower ones, so a two-bit channel 0x18 becomes 0x1E,
            // and a three-bit channel 0x1C becomes 0x1E through its top bit.
            if (colorBits == 2)
                for (int i = 0; i < palette15.length; i++)
                    palette15[i] |= (palette15[i] & 0x6318) >> 2;
            else if (colorBits == 3)
                for (int i = 0; i < palette15.length; i++)
                    palette15[i] |= (palette15[i] & 0x4210) >> 3;

            // Only colors that equal a reduced palette color get an index, the first such entry
            // wins, and every other color is written as two bytes.
            for (int i = 0; i < palette15.length; i++) {
                if (paletteIndex[palette15[i]] == (byte)0x80)
                    paletteIndex[palette15[i]] = (byte)i;
            }
        }

        // clear state
        keyFrame = false;
        started = false;
        startTime = 0;
        bitDebt = 0;

        // reserve buffers
        started = false;

        // With the default codes 3,3 a block is 64 pixels, so 1280 x 720 gives 20 blocks per row
        // and 12 rows.
        blockWidth = (blockWidthCode + 1) * 16;
        blockHeight = (blockHeightCode + 1) * 16;
        blocksPerRow = (this.width + blockWidth - 1) / blockWidth;
        blockRows = (this.height + blockHeight - 1) / blockHeight;

        int blockBufferSize = blockWidth * 2 * blockHeight;

        blockBuffer = ByteBuffer.allocate(blockBufferSize);
        // Each block gets a fixed slot of its raw size plus 0.1%, 12 and 3 header bytes, after a
        // 5-byte frame header.
        outputBuffer = ByteBuffer.allocate((blockBufferSize + blockBufferSize / 1000 + 12 + 3) * blocksPerRow * blockRows + 5);
        // Leaves nothing to read, so getStatus reports 0 until a frame is encoded.
        outputBuffer.position(outputBuffer.limit());

        // Makes the first encoded frame a full frame.
        previousFrame = null;
        resumeBlock = 0;

        return 0;
    }


    // check whether a frame at this timestamp fits the bitrate
    @Override
    public long prepareFrame(long timestamp) {
        if (!started) {
            return RtmpClient.STATUS_OK;
        }

        // Elapsed seconds times bits per second is the budget; 250 ms at 400000 bit/s allows
        // 100000 bits.
        double frameTime = (timestamp - startTime) / 1000.;

        if (frameTime * bitrate < bitDebt)
            return RtmpClient.STATUS_PENDING;

        return RtmpClient.STATUS_OK;
    }


    // encode next frame
    @Override
    public long encodeFrame(int[] pixelData, int pixelFormat, long timestamp, int flags) {

        if (outputBuffer == null)
            return RtmpClient.ERROR_INVALID_PACKET;

        if (pixelFormat != 0)
            return RtmpClient.ERROR_BAD_STATE;

        // An empty output makes getStatus return 0 for this call.
        if (pixelData == null) {
            outputBuffer.position(0);
            outputBuffer.limit(0);
            return 0;
        }

        // estimate frame length
        if (started) {
            // A forced full frame drops the diff reference and any pending resume point.
            if ((flags & CodecFlag.ForceKeyframe.getValue()) != 0) {
                previousFrame = null;
                resumeBlock = 0;
                keyFrameTime = timestamp;
            }

            double frameTime = (timestamp - startTime) / 1000.;
            double frameLen = frameTime * bitrate;

            if (frameLen < bitDebt) {
                // skip frame if stream buffer overflows
                outputBuffer.limit(0);
                // previousFrame is left alone, so the next frame is still compared with what was
                // last sent.
                keyFrame = false;
                return RtmpClient.STATUS_PENDING;
            }

            // add excess bits if bitrate-fps is too high
            if (bufferDelay >= 0 && frameLen - bitDebt > (double) bitrate * bufferDelay / 1000.0)
                bitDebt += frameLen - bitDebt - (double) bitrate * bufferDelay / 1000.0;

            // Moves the window forward in whole seconds, taking off one second of bits each step,
            // so the gap between budget and debt is kept.
            while (timestamp - startTime > 1000) {
                startTime += 1000;
                bitDebt -= bitrate;
            }

            if (keyInterval > 0)
                while (keyFrameTime + keyInterval <= timestamp) {
                    previousFrame = null;
                    resumeBlock = 0;

                    keyFrameTime += keyInterval;
                }
        } else {
            // reset timer on first frame
            startTime = timestamp;
            keyFrameTime = timestamp;
            bitDebt = 0;

            // start with a negative bitDebt if buffer delay is below -1
            if (bufferDelay < -1)
                bitDebt = (long) ((double) bitrate * bufferDelay / 1000.0);

            started = true;
            previousFrame = null;
            resumeBlock = 0;
        }

        // One bit keeps all 15 bits here, because the palette table below does the reduction.
        int mask = (0x1F << (5 - colorBits)) & 0x1F;
        if (colorBits == 1)
            mask = 0x1F;
        mask |= (mask << 5) | (mask << 10);

        // prepare frame
        short frame15[] = new short[pixelData.length];

        for (int i = 0; i < pixelData.length; i++) {
            // Masking keeps values below 0x8000, so each one is a valid paletteIndex position.
            frame15[i] = (short)(((pixelData[i]>>3) & 0x001F) | ((pixelData[i]>>6) & 0x03E0) | ((pixelData[i]>>9) & 0x7C00));
            frame15[i] &= mask;
        }

        // Each pixel becomes the full 15-bit color of its palette entry.
        if (colorBits == 1) {
            for (int i = 0; i < frame15.length; i++) {
                byte idx = paletteIndex[frame15[i]];
                if (idx != (byte) 0x80)
                    frame15[i] = palette15[idx];
            }
        } else if (colorBits == 2) {
            for (int i = 0; i < frame15.length; i++)
                frame15[i] |= (frame15[i] & 0x6318) >> 2;
        } else if (colorBits == 3) {
            for (int i = 0; i < frame15.length; i++)
                frame15[i] |= (frame15[i] & 0x4210) >> 3;
        }

        // Opens the whole buffer again, since the last frame left its limit at its own length.
        outputBuffer.limit(outputBuffer.capacity());
        outputBuffer.position(0);

        // write header
        outputBuffer.put((byte)((blockWidthCode << 4) + (((width >> 8) & 0xf) << 0)));
        // Header layout: the byte above holds the block width code in its high nibble and width
        // bits 8-11 in its low nibble, this byte holds the low 8 bits of width, the next two do
        // the same for height, and a zero byte ends the 5-byte header.
        outputBuffer.put((byte)(width & 0xff));
        outputBuffer.put((byte)((blockHeightCode << 4) + (((height >> 8) & 0xf) << 0)));
        outputBuffer.put((byte)(height & 0xff));
        outputBuffer.put((byte)0);

        // Big-endian puts the 0x8000 flag of a two-byte pixel in its first byte, which sets it
        // apart from one-byte indices, all of them below 0x80.
        blockBuffer.order(ByteOrder.BIG_ENDIAN);

        int cyc;
        boolean truncated = false;
        int resume = resumeBlock;
        resumeBlock = 0;

        // fill output with fake blocks
        int rewriteBufferSize = blockWidth * 2 * blockHeight;
        int writeBufferSize = rewriteBufferSize + rewriteBufferSize / 1000 + 12;

        // A zero size in a slot marks a block with no data in this frame.
        for (int i = 0; i < blocksPerRow * blockRows; i++) {
            outputBuffer.position(5 + i * (writeBufferSize + 3));
            outputBuffer.putShort((short) 0);
        }

        // Counts the header and two size bytes for every block before any block data is added.
        int totalFrameSize = 5 + blocksPerRow * blockRows * 2;
        int restInBits = 0;

        // Bits per second times milliseconds over 8000 gives bytes: 400000 * 1000 / 8000 = 50000
        // bytes allowed for this frame.
        if (updateInterval > 0)
            restInBits = (int)((long)bitrate * updateInterval / 8000);

        for (int b = 0; b < blocksPerRow * blockRows; b++) {
            // generate blocks left-to-right, top-to-bottom
            cyc = (b + resume) % (blocksPerRow * blockRows);
            int col = cyc % blocksPerRow;
            int row = blockRows - cyc / blocksPerRow - 1;
            // The last column and row take whatever is left of the width and height.
            int cx = col + 1 < blocksPerRow ? blockWidth : width - col * blockWidth;
            int cy = row + 1 < blockRows ? blockHeight : height - row * blockHeight;

            // get start pixel for block
            int sp = (height - 1 - row * blockHeight) * width + col * blockWidth;
            boolean haveDiff = false;

            // Without a reference frame every block is sent.
            if (previousFrame != null) {
                for (int j = 0; j < cy && !haveDiff; j++) {
                    int p = sp - j * width;

                    for (int i = 0; i < cx; i++, p++)
                        if (frame15[p] != previousFrame[p]) {
                            haveDiff = true;
                            break;
                        }
                }
            } else
                haveDiff = true;

            if (haveDiff) {
                // update block
                blockBuffer.clear();

                // Lines run from sp upward through the array, one palette byte or two flagged
                // bytes for each pixel.
                for (int j = 0; j < cy; j++, sp -= width) {
                    int p = sp;

                    for (int i = 0; i < cx; i++, p++)
                        if (paletteIndex[frame15[p]] != (byte) 0x80)
                            blockBuffer.put(paletteIndex[frame15[p]]);
                        else
                            blockBuffer.putShort((short)(frame15[p] | 0x8000));
                }

                blockBuffer.flip();

                // compress block
                int block = row * blocksPerRow + col;
                // Each block gets its own deflate stream, so a block can be decoded alone.
                Deflater deflater = new Deflater(deflateLevel);
                deflater.setInput(blockBuffer.array(), 0, blockBuffer.limit());
                deflater.finish();

                // Slots are indexed by block position, not by the order in which blocks were
                // visited.
                outputBuffer.position(5 + block * (writeBufferSize + 3));

                // Compressed data starts 3 bytes into the slot, after the size and the fixed byte.
                int blockSize = deflater.deflate(outputBuffer.array(), outputBuffer.position() + 3, writeBufferSize);
                deflater.end();
                // The stored size counts the fixed 16 byte written after it as well as the
                // compressed bytes.
                blockSize++;

                outputBuffer.put((byte)((blockSize & 0xff00) >> 8));
                outputBuffer.put((byte)(blockSize & 0xff));
                outputBuffer.put((byte) 16);

                totalFrameSize += blockSize;

                // Only delta frames can stop early; the block just written stays in the frame, and
                // the next frame starts again from it.
                if (restInBits > 0 && previousFrame != null && totalFrameSize > restInBits) {
                    resumeBlock = cyc;
                    truncated = true;
                    break;
                }
            }
        }

        // cut fake blocks of frame
        outputBuffer.position(5);
        // Packs the slots together: each block becomes its two size bytes plus its data; for
        // example an unchanged block then a 101-byte block take 2 + 103 bytes after the header.
        for (int i = 0; i < blocksPerRow * blockRows; i++) {
            int maxBlockSize = 5 + i * (writeBufferSize + 3);
            int blockSize = ((outputBuffer.array()[maxBlockSize] & 0xff) << 8) | (outputBuffer.array()[maxBlockSize + 1] & 0xff);

            // Marks the sent blocks as current in the reference, so unsent blocks still show as
            // changed next time.
            if (truncated && blockSize > 0) {
                // store the sent block in the previous frame
                int col = i % blocksPerRow;
                int row = i / blocksPerRow;

                int cx = col + 1 < blocksPerRow ? blockWidth : width - col * blockWidth;
                int cy = row + 1 < blockRows ? blockHeight : height - row * blockHeight;

                // get start pixel for block
                int sp = (height - 1 - row * blockHeight) * width + col * blockWidth;

                for (int j = 0; j < cy; j++, sp -= width) {
                    int p = sp;
                    for (int k = 0; k < cx; k++, p++)
                        previousFrame[p] = frame15[p];
                }
            }

            // The write position never passes the slot start, so moving a slot's bytes down never
            // overwrites slots still to be read.
            if (maxBlockSize != outputBuffer.position())
                outputBuffer.put(outputBuffer.array(), maxBlockSize, blockSize + 2);
            else
                outputBuffer.position(outputBuffer.position() + blockSize + 2);
        }

        // A frame counts as a key frame only when it had no reference, and such frames are never
        // cut short.
        keyFrame = previousFrame == null;

        // don't count a keyframe while the debt is negative and there is no key interval
        if (bitDebt < 0 && keyFrame && keyInterval == 0)
            {}
        else
            bitDebt += outputBuffer.position() * 8;

        // Leaves the frame readable from position 0 through getBuffer.
        outputBuffer.limit(outputBuffer.position());
        outputBuffer.position(0);

        frameTimestamp = timestamp;

        // A cut-short frame keeps the reference patched block by block above.
        if (!truncated)
            previousFrame = frame15;

        return RtmpClient.STATUS_OK;
    }


    // get last frame type
    @Override
    public long getStatus() {
        if (outputBuffer == null)
            return 0;
        // Covers the time before the first frame, a skipped frame and a call with null pixels.
        if (outputBuffer.remaining() == 0)
            return 0;

        // 1 marks a key frame and 2 a delta frame.
        return keyFrame ? 1 : 2;
    }


    // get encoder output
    @Override
    public ByteBuffer getBuffer() {
        // The same buffer is rewritten by each encodeFrame call, so it must be read before the
        // next frame.
        return outputBuffer;
    }


    // get latest frame timestamp
    @Override
    public long getTimestamp() {
        return frameTimestamp;
    }


    // get codec ID
    @Override
    public int getCodecId() {
        return 6;
    }


    @Override
    public void setMetadata(CVHAMFData amf) {
        // Stores the bitrate in kbit/s, for example 400000 becomes 400.0.
        amf.m_array.add(new CVHAMFData(bitrate / 1000.0, "videodatarate"));
    }
}

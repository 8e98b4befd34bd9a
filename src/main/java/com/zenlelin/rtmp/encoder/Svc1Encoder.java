/*
 * Encodes frames of packed int pixels into a block-based payload. Colour bits are reduced, the
 * frame is cut into a grid of blocks, and only blocks that differ from the previous frame are
 * deflate-compressed behind a four-byte size header. configure and setParams build the grid and
 * output buffer from options parsed by applyOptions. encodeFrame then fills outputBuffer, which is
 * read through getBuffer, getStatus and getTimestamp. bitBudget, shared with prepareFrame, holds
 * output near bitrate per one-second window, while prevFrame, pendingBlock and keyTime carry state
 * across calls.
 */
package com.zenlelin.rtmp.encoder;

import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.RtmpClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.zip.Deflater;

public class Svc1Encoder extends EncoderOptions {

    /**
     * Changed only by setOption; when true, bit 1 of the optimize option clears keyInt, turning
     * off periodic keyframes.
     */
    protected boolean svcOptSupported = false;
    protected int zrate = 9;
    protected int width = 0;
    protected int height = 0;
    protected int bitrate = 0;
    protected int keyInt = 0;
    /**
     * Block size codes, clamped to 0..15; a block spans (code+1)*16 pixels, so code 3 gives 64.
     */
    protected int blockWidthCode = 0;
    protected int blockHeightCode = 0;
    /**
     * Milliseconds of unused bit allowance that may be saved up; a negative value disables that
     * cap, and one below -1 also grants a starting credit.
     */
    protected int bitrateDelay = 200;
    /**
     * Milliseconds of bitrate one delta frame may fill before its remaining blocks wait for the
     * next frame; zero or less disables the limit.
     */
    protected int minUpdate = 1000;
    protected int bits = 4;
    /**
     * Holds one encoded frame between position and limit; nothing remaining means nothing to send.
     */
    protected ByteBuffer outputBuffer;
    protected ByteBuffer blockBuffer;
    protected int blockWidth = 0;
    protected int blockHeight = 0;
    protected int blocksPerRow = 0;
    protected int blocksPerCol = 0;
    protected boolean keyFrame = false;
    protected long timestamp = 0;
    protected boolean started = false;
    protected long startTime = 0;
    /**
     * Bits charged in the current one-second window, set against an allowance that grows with
     * elapsed time.
     */
    protected long bitBudget = 0;
    /**
     * Traversal index where the next frame resumes after a frame was cut short by the minUpdate
     * budget.
     */
    protected int pendingBlock = 0;
    /**
     * Pixels of the last fully accounted frame; null makes every block count as changed, so the
     * next frame is a keyframe.
     */
    protected int[] prevFrame = null;
    protected long keyTime = 0;

    /**
     * Resets every option to its defaults first, so a call naming only some keys reverts the rest;
     * a value Integer.parseInt rejects throws NumberFormatException.
     */
    public void applyOptions(String options) {
        this.bitrate = 400000;
        this.keyInt = 10000;
        this.blockWidthCode = 3; // (blockWidthCode+1)*16
        this.blockHeightCode = 3; // (blockHeightCode+1)*16
        this.zrate = 9;
        this.bitrateDelay = 1000;
        this.bits = 2;
        this.minUpdate = 1000;
        int optimize = 0;

        String[] opts = null;
        if (options != null) {
            String[] itemList = options.split("&");
            ArrayList<String> cmdList = new ArrayList<String>();

            parseParams(cmdList, itemList, "pre/%s.svc1");
            System.out.println(String.format("svc1 init. params: %s", cmdList.toString()));
            opts = cmdList.toArray(new String[0]);
        }

        if (opts != null) {
            // cmdList is read as alternating key and value entries; an unpaired trailing entry and
            // unknown keys are ignored.
            for (int i = 0; i < opts.length - 1; i += 2) {
                String key = opts[i];
                String value = opts[i + 1];
                if (key.compareTo("bitrate") == 0) {
                    // Given in kbit/s: 400 becomes 400000 bits per second.
                    this.bitrate = Integer.parseInt(value) * 1000;
                } else if (key.compareTo("keyint") == 0) {
                    this.keyInt = Integer.parseInt(value);
                } else if (key.compareTo("bl") == 0) {
                    String[] blockLen = value.split(",");
                    // Anything but exactly two comma-separated values leaves both codes unchanged.
                    if (blockLen.length == 2) {
                        this.blockWidthCode = Integer.parseInt(blockLen[0]);
                        this.blockHeightCode = Integer.parseInt(blockLen[1]);
                    }
                } else if (key.compareTo("zrate") == 0) {
                    this.zrate = Integer.parseInt(value);
                } else if (key.compareTo("bbuf") == 0) {
                    this.bitrateDelay = Integer.parseInt(value);
                } else if (key.compareTo("bits") == 0) {
                    this.bits = Integer.parseInt(value);
                } else if (key.compareTo("upd") == 0) {
                    this.minUpdate = Integer.parseInt(value);
                } else if (key.compareTo("optimize") == 0) {
                    optimize = Integer.parseInt(value);
                }
            }
        }
        if (blockWidthCode < 0) {
            blockWidthCode = 0;
        }
        if (blockHeightCode < 0) {
            blockHeightCode = 0;
        }
        if (blockWidthCode > 15) {
            blockWidthCode = 15;
        }
        if (blockHeightCode > 15) {
            blockHeightCode = 15;
        }
        if (bits < 2) {
            bits = 2;
        }
        if (bits > 8) {
            bits = 8;
        }
        // Only bit 1 of optimize is read, and only once setOption has enabled svcOptSupported.
        if ((optimize & 1) != 0 && svcOptSupported) {
            keyInt = 0;
        }
        System.out.println(String.format("svc1 init. block size: %d x %d pixels, zrate: %d, bitrate delay: %d, bits: %d, min update: %d",
                (blockWidthCode + 1) * 16, (blockHeightCode + 1) * 16, zrate, bitrateDelay, bits, minUpdate));
    }

    /**
     * Must run before encodeFrame, which rejects a null outputBuffer; it also restarts rate
     * control so the next frame opens a new window.
     */
    @Override
    public long configure(int width, int height, int bufMode, String options)
    {
        this.width = width;
        this.height = height;
        this.applyOptions(options);

        this.keyFrame = false;

        this.started = false;
        this.startTime = 0;
        this.bitBudget = 0;

        blockWidth = (blockWidthCode + 1) * 16;
        blockHeight = (blockHeightCode + 1) * 16;
        // Ceiling division: width 640 with 64-pixel blocks gives 10 per row, and height 480 gives
        // 8 per column, the last only 32 pixels tall.
        blocksPerRow = (this.width + blockWidth - 1) / blockWidth;
        blocksPerCol = (this.height + blockHeight - 1) / blockHeight;
        // Three bytes per pixel; blockBuffer's extra byte takes the fourth byte written by the
        // last putInt.
        int dstLen = blockWidth * 3 * blockHeight;
        blockBuffer = ByteBuffer.allocate(dstLen + 1);

        // Each block gets a fixed slot of a two-byte size plus maxOut bytes after the header;
        // 64x64 blocks give dstLen 12288 and a 12314-byte slot.
        outputBuffer = ByteBuffer.allocate((blocksPerRow * blocksPerCol) * (dstLen + dstLen / 1000 + 12 + 2) + 4);
        // Position at limit leaves nothing remaining, so getStatus reports no data until a frame
        // is encoded.
        outputBuffer.position(outputBuffer.limit());

        prevFrame = null;
        pendingBlock = 0;

        return 0;
    }

    @Override
    public long setParams(String params)
    {
        int oldBlockWidthCode = blockWidthCode;
        int oldBlockHeightCode = blockHeightCode;
        this.applyOptions(params);
        // Only a new block size rebuilds the grid; other options take effect on the next frame.
        if (oldBlockWidthCode != blockWidthCode || oldBlockHeightCode != blockHeightCode) {
            ByteBuffer oldBuffer = outputBuffer;

            blockWidth = (blockWidthCode + 1) * 16;
            blockHeight = (blockHeightCode + 1) * 16;
            blocksPerRow = (width + blockWidth - 1) / blockWidth;
            blocksPerCol = (height + blockHeight - 1) / blockHeight;
            int dstLen = blockWidth * 3 * blockHeight;
            blockBuffer = ByteBuffer.allocate(dstLen + 1);

            // Capacity covers at least the old buffer's unread bytes, so an encoded frame not yet
            // consumed survives; flip then makes it readable from position 0.
            outputBuffer = ByteBuffer.allocate(Math.max((blocksPerRow * blocksPerCol) * (dstLen + dstLen / 1000 + 12 + 2) + 4, oldBuffer.remaining()));
            if (oldBuffer.remaining() > 0) {
                outputBuffer.put(oldBuffer);
                outputBuffer.flip();
            } else {
                outputBuffer.position(outputBuffer.limit());
            }
            prevFrame = null;
            pendingBlock = 0;
        }
        return 0;
    }

    @Override
    public long prepareFrame(long time)
    {
        if (!started) {
            return RtmpClient.STATUS_OK;
        }

        // Allowance in bits for time elapsed in the window: at 400000 bit/s, 250 ms gives 100000,
        // so a budget already at 120000 returns pending.
        double delta = ((time - startTime) / 1000.0) * bitrate;
        if (delta < bitBudget) {
            return RtmpClient.STATUS_PENDING;
        }
        return RtmpClient.STATUS_OK;
    }

    @Override
    public long encodeFrame(int[] pixels, int track, long time, int flags)
    {
        if (outputBuffer == null) {
            return RtmpClient.ERROR_INVALID_PACKET;
        }
        if (track != 0) {
            return RtmpClient.ERROR_BAD_STATE;
        }
        // A null frame empties the output, so getStatus reports no data.
        if (pixels == null) {
            outputBuffer.position(0);
            outputBuffer.limit(0);
            return 0;
        }

        int x, y, j, numBlock, blockX, blockY, blockW, blockH, pixelsOffset, prevOffset;

        // starting condition
        if (started) {

            // force keyframes and initialize state
            if ((flags & CodecFlag.ForceKeyframe.getValue()) != 0) {
                prevFrame = null;
                pendingBlock = 0;
                keyTime = time;
            }

            // check if we're within bitrate limits
            double delta1 = ((time - startTime) / 1000.0) * bitrate;
            if (delta1 < bitBudget) {

                // bandwidth limits exceeded, skip frame
                outputBuffer.limit(0);
                // limit(0) above also pulls position to 0, so the skipped frame leaves nothing to
                // read.
                keyFrame = false;
                return RtmpClient.STATUS_PENDING;
            }

            // clamp bitrate budget
            if (bitrateDelay >= 0) {
                // Caps saved allowance at bitrateDelay ms: at 400000 bit/s and 1000 ms the cap is
                // 400000, so delta1 900000 with bitBudget 100000 raises the budget to 500000.
                double delta2 = delta1 - bitBudget;
                if (delta2 > ((double) bitrate * bitrateDelay) / 1000)
                    bitBudget += (long) (delta2 - ((double) bitrate * bitrateDelay) / 1000);
            }

            // reset delta and bit budget with each new second
            while (time - startTime > 1000) {
                // Each full second moves the window forward and removes one second of bits, so
                // overspending carries into the next window.
                startTime += 1000;
                bitBudget -= bitrate;
            }

            // force keyframes based on keyint
            if (keyInt > 0) {
                // Advancing in whole keyInt steps means a long gap forces one keyframe, not
                // several.
                while (keyTime + keyInt <= time) {
                    prevFrame = null;
                    pendingBlock = 0;
                    keyTime += keyInt;
                }
            }
        } else {
            startTime = time;
            keyTime = time;
            bitBudget = 0;
            if (bitrateDelay < -1) {
                // A negative budget is credit: bitrateDelay -2000 at 400000 bit/s starts at
                // -800000 bits.
                bitBudget = (long) (((double) bitrate * bitrateDelay) / 1000);
            }
            started = true;
            prevFrame = null;
            pendingBlock = 0;
        }

        // apply bits mask
        int bitsMask = (0xFF << (8 - this.bits)) & 0xFF;
        // With bits 2 the mask is 0xC0 per channel, 0xC0C0C0 overall, which also clears the top
        // byte; pixels change in place in the caller's array.
        int pixelMask = bitsMask | bitsMask << 8 | bitsMask << 16;
        if (bits == 2) {
            for (x = 0; x < pixels.length; x++) {
                // Keeps 0..3 per channel in its low bits, and *85 spreads that to 0..255 without
                // carrying between bytes: 0xFFFFFF becomes 0x030303, then 0xFFFFFF.
                pixels[x] = ((pixels[x] & pixelMask) >> 6) * 85;
            }
        } else {
            if (bits == 3) {
                for (x = 0; x < pixels.length; x++) {
                    pixels[x] = ((pixels[x] & pixelMask) >> 5) * 36;
                }
            } else {
                for (x = 0; x < pixels.length; x++) {
                    pixels[x] = pixels[x] & pixelMask;
                }
            }
        }

        outputBuffer.limit(outputBuffer.capacity());
        outputBuffer.position(0);
        // Each block code sits in a high nibble beside bits 8..11 of its dimension, followed by
        // the low byte, so a dimension above 4095 loses bits.
        outputBuffer.put((byte) (((blockWidthCode << 4) | (((width >> 8) & 0xF) << 0)) & 0xFF));
        outputBuffer.put((byte) (width & 0xFF));
        outputBuffer.put((byte) (((blockHeightCode << 4) | (((height >> 8) & 0xF) << 0)) & 0xFF));
        outputBuffer.put((byte) (height & 0xFF));

        blockBuffer.order(ByteOrder.LITTLE_ENDIAN);

        boolean skip = false;
        int curBlock = pendingBlock;
        pendingBlock = 0;
        int dstLen = blockWidth * 3 * blockHeight;
        int maxOut = dstLen + dstLen / 1000 + 12;
        int size = 0;
        int budget = 0;
        if (minUpdate > 0) {
            // Bytes allowed per delta frame: 400000 bit/s over 1000 ms gives 50000.
            budget = (int) (((long)bitrate * minUpdate) / 8000);
        }


        // Zeroed size fields make blocks left unencoded read as empty during compaction.
        for (x = 0; x < blocksPerRow * blocksPerCol; x++) {
            outputBuffer.position(4 + x * (maxOut + 2));
            outputBuffer.putShort((short) 0);
        }
        int totalSize = 4 + blocksPerRow * blocksPerCol * 2;

        for (j = 0; j < blocksPerRow * blocksPerCol; j++) {

            // start at the block where the last partial frame stopped
            numBlock = (j + curBlock) % (blocksPerRow * blocksPerCol);
            blockX = numBlock % blocksPerRow;
            // blockY counts block rows from the end of the pixel array, so traversal index 0 is
            // the block holding row 0.
            blockY = blocksPerCol - (numBlock / blocksPerRow) - 1;

            blockW = (blockX + 1 < blocksPerRow ? blockWidth : width - blockX * blockWidth);
            // Only the last row or column of blocks can be smaller: height 480 with 64-pixel
            // blocks leaves 32 rows for blockY 7.
            blockH = (blockY + 1 < blocksPerCol ? blockHeight : height - blockY * blockHeight);
            pixelsOffset = (height - 1 - blockY * blockHeight) * width + blockX * blockWidth;

            // compare block with previous frame
            boolean changed = false;
            if (prevFrame != null) {
                for (y = 0; y < blockH && !changed; ++y) {
                    for (x = 0, pixelsOffset = (height - 1 - (blockY * blockHeight + y)) * width + blockX * blockWidth; x < blockW; ++x, ++pixelsOffset) {
                        if (pixels[pixelsOffset] != prevFrame[pixelsOffset]) {
                            changed = true;
                            break;
                        }
                    }
                }
            } else {
                changed = true;
            }

            if (changed) {

                // aquire block data
                blockBuffer.clear();
                for (y = 0; y < blockH; ++y) {
                    for (x = 0, pixelsOffset = (height - 1 - (blockY * blockHeight + y)) * width + blockX * blockWidth; x < blockW; ++x, ++pixelsOffset) {
                        // Little-endian putInt writes the lowest byte first; stepping back one
                        // lets the next pixel overwrite the fourth byte, leaving three bytes per
                        // pixel.
                        blockBuffer.putInt(pixels[pixelsOffset]);
                        blockBuffer.position(blockBuffer.position() - 1);
                    }
                }
                blockBuffer.flip();

                // The slot index counts block rows the other way from the traversal index.
                int outBlock = blockY * blocksPerRow + blockX;

                // compress block
                java.util.zip.Deflater comp = new Deflater(zrate);
                comp.setInput(blockBuffer.array(), 0, blockBuffer.limit());
                comp.finish();

                // write output
                outputBuffer.position(4 + outBlock * (maxOut + 2));
                // deflate writes into the backing array after the size field without moving
                // position, so the two puts below fill that field big-endian.
                size = comp.deflate(outputBuffer.array(), outputBuffer.position() + 2, maxOut);
                comp.end();
                outputBuffer.put((byte) ((size & 0xFF00) >> 8));
                outputBuffer.put((byte) (size & 0xFF));
                totalSize += size;

                // update budget exceeded: continue from this block with the next frame
                if (budget > 0 && prevFrame != null && totalSize > budget) {
                    // Only delta frames are cut; the block that crossed the budget is already
                    // written and is also where the next frame resumes.
                    this.pendingBlock = numBlock;
                    skip = true;
                    break;
                }
            }
        }
        // Moves each slot's size and data down behind the header, so the output is the header plus
        // consecutive entries, with an unchanged block costing two zero bytes.
        outputBuffer.position(4);

        // mark changed blocks previous frame rendition if they made it
        for (numBlock = 0; numBlock < blocksPerRow * blocksPerCol; numBlock++) {
            prevOffset = 4 + numBlock * (maxOut + 2);
            size = ((outputBuffer.array()[prevOffset] & 0xFF) << 8) | (outputBuffer.array()[prevOffset + 1] & 0xFF);
            // On a cut frame prevFrame stays, but blocks actually sent are copied into it;
            // prevFrame is non-null here because a cut requires it.
            if (skip && size > 0) {
                blockX = numBlock % blocksPerRow;
                blockY = numBlock / blocksPerRow;
                blockW = (blockX + 1 < blocksPerRow ? blockWidth : width - blockX * blockWidth);
                blockH = (blockY + 1 < blocksPerCol ? blockHeight : height - blockY * blockHeight);
                pixelsOffset = (height - 1 - blockY * blockHeight) * width + blockX * blockWidth;
                for (y = 0; y < blockH; ++y) {
                    for (x = 0, pixelsOffset = (height - 1 - (blockY * blockHeight + y)) * width + blockX * blockWidth; x < blockW; ++x, ++pixelsOffset) {
                        prevFrame[pixelsOffset] = pixels[pixelsOffset];
                    }
                }
            }

            // move data to output buffer
            if (prevOffset != outputBuffer.position()) {
                outputBuffer.put(outputBuffer.array(), prevOffset, size + 2);    
            } else {
                outputBuffer.position(outputBuffer.position() + size + 2);
            }            
        }

        // update state
        this.keyFrame = (prevFrame == null);
        // A keyframe sent while the budget is still negative credit and keyInt is 0 is the only
        // frame not charged.
        if (bitBudget >= 0 || !keyFrame || keyInt != 0) {
            bitBudget += outputBuffer.position() * 8;
        }
        outputBuffer.limit(outputBuffer.position());
        outputBuffer.position(0);
        // A complete frame's array then becomes prevFrame by reference, already quantized, for the
        // next change check.
        timestamp = time;

         // save previous (non-corrupted) frame if this frame has no pending updates
        if (!skip)
            prevFrame = pixels;

        return RtmpClient.STATUS_OK;
    }

    @Override
    public long getStatus()
    {
        if (outputBuffer == null) {
            return 0;
        }
        if (outputBuffer.remaining() == 0) {
            return 0;
        }
        // 1 marks a keyframe, 2 a delta frame, 0 no data.
        return (this.keyFrame ? 1 : 2);
    }

    @Override
    public ByteBuffer getBuffer()
    {
        return outputBuffer;
    }

    @Override
    public long getTimestamp()
    {
        return timestamp;
    }

    @Override
    public int getCodecId()
    {
        return 3;
    }

    @Override
    public void setMetadata(CVHAMFData metaObj)
    {
        // Reported in kbit/s: 400000 becomes 400.
        metaObj.m_array.add(new CVHAMFData((double) bitrate / 1000, "videodatarate"));
    }

    @Override
    public void setOption(String name, String value)
    {
        if (name == null) {
            return;
        }
        if (name.compareTo("isSupportedSvcOpt") == 0 && value != null) {
            svcOptSupported = (Integer.parseInt(value) != 0);
        }
    }
}

/*
 * Turns frames into H.264 video payloads through the native libx264 library, which the static
 * block loads once per class. configure opens a native handle and fills output with a config
 * packet built from the encoder's sequence data, capturing any SEI unit from it. Each encodeFrame
 * call replaces output with one coded frame. It rewrites start-code streams into length-prefixed
 * units, emits the pending SEI first, and derives dts and the pts minus dts offset from a small
 * sorted buffer of recent pts values. Callers read results through getStatus, getBuffer and
 * getTimestamp, and configure must run before encodeFrame.
 */
package com.zenlelin.rtmp.encoder;

import java.awt.Dimension;
import com.zenlelin.nativelibs.LoadRequest;
import com.zenlelin.nativelibs.LibLoadStatus;
import com.zenlelin.nativelibs.NativeLibLoader;
import com.zenlelin.nativelibs.libx264;
import com.zenlelin.rtmp.RtmpClient;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.TreeMap;

public class H264Encoder extends EncoderOptions {

    /**
     * Result of the static load attempt; Error means the native library could not be loaded.
     */
    public static LibLoadStatus nativeStatus;
    /**
     * Try load libx264 library
     */
    static {
        nativeStatus = LibLoadStatus.Undefined;
        String curlib = H264Encoder.getNativeLibraryName();
        nativeStatus = NativeLibLoader.loadLibrary(new LoadRequest(curlib, "libx264"));

        if (nativeStatus == LibLoadStatus.Error) {
            System.out.println("H264 encoding not available, please contact author to compile version for your platform");
        }
    }
    /**
     * Native encoder handle; 0 means none is open.
     */
    protected long handle = 0;
    protected int encodedSize = 0;
    protected long dts = 0;
    /**
     * True when the native config data does not start with 0x01, in which case frames are
     * rewritten into 4-byte length-prefixed units.
     */
    protected boolean useAvcc = false;

    /**
     * Returns the native library file name for the current platform
     */
    public static String getNativeLibraryName() {
        // Maps the platform to a file name, for example os.arch "armv7l" on Linux to
        // "libx264_arm7.so", "i386" on Windows to "libx264_x86.dll", and "amd64" to the amd64
        // variant. It returns null when either the architecture or the OS is not matched.
        String curlib = null;

        String osname = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();
        String curarch = null;

        if (arch.startsWith("armv") && arch.compareTo("armv7") >= 0) {
            curarch = "arm7";
        } else if (arch.startsWith("arm")) {
            curarch = "arm";
        } else if (arch.endsWith("86")) {
            curarch = "x86";
        } else if (arch.endsWith("64")) {
            curarch = "amd64";
        }

        if (curarch != null) {
            String tmpprefix = "";
            // A non-empty loader suffix is inserted before the architecture, so suffix "abc" gives
            // "libx264_abc_x86.dll".
            if (NativeLibLoader.libSuffix != null && NativeLibLoader.libSuffix.length() > 0) {
                tmpprefix = NativeLibLoader.libSuffix + "_";
            }

            if (osname.startsWith("windows")) {
                curlib = String.format("libx264_%s%s.dll", tmpprefix, curarch);
            } else if (osname.startsWith("mac")) {
                curlib = String.format("libx264_%s%s.jnilib", tmpprefix, curarch);
            } else if (osname.startsWith("linux")) {
                curlib = String.format("libx264_%s%s.so", tmpprefix, curarch);
            }
        }

        return curlib;
    }

    @Override
    protected void finalize() {
        // Releases the native handle when the object is collected, unless configure or an earlier
        // call already closed it.
        if (handle != 0) {
            libx264.nativeClose(handle);
            handle = 0;
        }
    }

    /**
     * Matching is case-sensitive. Any other spelling sets hasError[0] to 1, when that array is
     * supplied, and returns false.
     */
    static boolean parseFlag(String flag, int[] hasError) {
        if (flag.equals("1") || flag.equals("true") || flag.equals("yes")) {
            return true;
        } else if (flag.equals("0") || flag.equals("false") || flag.equals("no")) {
            return false;
        } else {
            if (hasError != null && hasError.length > 0) {
                hasError[0] = 1;
            }
        }

        return false;
    }

    /**
     * Recent pts values kept in ascending order, with one slot more than the encoder's reorder
     * depth; slot 0 is the next dts.
     */
    protected long[] reorderBuffer = null;
    /**
     * SEI unit with its 4-byte length prefix, taken from the config and written once, ahead of the
     * next converted frame.
     */
    protected ByteBuffer seiData = null;

    @Override
    public long configure(int width, int height, int framerate, String params)
    {
        // Reconfiguring closes any previous native encoder before a new one is made.
        if (handle != 0) {
            libx264.nativeClose(handle);
            handle = 0;
        }

        // A zero frame rate is rejected before any state is touched.
        if (framerate == 0)
            return RtmpClient.ERROR_BAD_STATE;

        this.fps = framerate;
        this.frameCount = 0l;
        this.intraRefresh = false;
        this.timestampMap = new TreeMap();

        // parse parameters
        String[] args = null;
        if (params != null) {
            String[] tokens = params.split("&");
            ArrayList l = new ArrayList();
            // args becomes a flat key/value list, which the loop below reads two entries at a
            // time.
            parseParams(l, tokens, "pre/%s.h264");
            System.out.println(String.format("avc init. params: %s", l.toString()));
            args = (String[]) l.toArray(new String[0]);

            // parse intra-refresh
            for (int i = 0; i < args.length - 1; i += 2) {
                if (args[i].compareTo("intra-refresh") == 0) {
                    String flag = args[i+1];
                    // A null value means the key was given without one and counts as enabled.
                    if (flag == null)
                        flag = "true";  // we can use empty tag - flag == true
                    this.intraRefresh = parseFlag(flag, null);
                }
            }
        }

        handle = libx264.nativeInit(width, height, framerate, args, width * height + framerate);

        if (handle == 0)
            return RtmpClient.ERROR_BAD_CHANNEL;

        // Clearing the buffer makes the next encoded frame re-seed it from its own pts.
        reorderBuffer = null;

        byte[] avcc = libx264.nativeGetData(handle);
        useAvcc = false;                            // config already in AVCC form
        if (avcc.length > 0 && avcc[0] != 0x01)     // Supports encoders outputting Annex-B too
            useAvcc = true;

        // build config
        output = ByteBuffer.allocate(avcc.length + 4 + 11);
        // This config packet starts with 0, whereas encodeFrame starts frames with 0x01; the other
        // three bytes stay zero.
        output.put((byte) 0);
        output.put((byte) 0);
        output.put((byte) 0);
        output.put((byte) 0);
        writeAvcConfig(output, avcc);
        output.limit(output.position());
        output.position(0);

        // A nonzero size makes getStatus report the config packet as pending output.
        encodedSize = 1;
        return 0l;
    }

    @Override
    public long setParams(String params) {
        String[] args = null;
        if (params != null) {
            String[] tokens = params.split("&");
            ArrayList l = new ArrayList();
            parseParams(l, tokens, "pre/%s.h264");
            System.out.println(String.format("avc init. params: %s", l.toString()));
            args = (String[]) l.toArray(new String[0]);
        }

        libx264.initFallback(handle, args);

        return 0l;
    }

    @Override
    public long prepareFrame(long pos) {
        return RtmpClient.STATUS_OK;
    }
    /**
     * In intra-refresh mode, frameCount is a synthetic key that advances by fps for each frame;
     * the map links these keys to the caller's frame times.
     */
    protected int fps = 0;
    protected long frameCount = 0l;
    protected TreeMap timestampMap = null;
    protected boolean intraRefresh = false;

    @Override
    public long encodeFrame(int[] data, int dataSize, long frameTime, int flags) {

        if (intraRefresh) {
            // With fps 30, successive frames are recorded under keys 0, 30, 60 and so on.
            timestampMap.put(frameCount, frameTime);
            frameCount += fps;
        }

        // A size of zero or less means the encoder produced nothing yet, and output is set to
        // null.
        encodedSize = libx264.nativeEncode(handle, data, dataSize, frameTime, flags);

        if (encodedSize > 0) {
            // get encoded bit-stream
            byte[] enc = libx264.nativeGetData(handle);

            int seiSize = 0;
            if (useAvcc) {
                // if data will be converted to AVCC format we need extra space

                // sei data maybe first in array
                if (seiData != null)
                    seiSize = seiData.remaining();

                // Worst case when every 3-byte start code becomes a 4-byte length. A 300-byte
                // frame reserves 400 + 1 + 4 bytes plus the SEI size.
                output = ByteBuffer.allocate(4 * enc.length / 3 + 1 + 4 + seiSize);
            } else {
                output = ByteBuffer.allocate(enc.length + 4);
            }

            output.put((byte) 0x01);	// NALU packet
            // These three bytes hold the composition offset, which is filled in once pts and dts
            // are known.
            output.put((byte) 0);
            output.put((byte) 0);
            output.put((byte) 0);

            // sei bit-stream first
            if (useAvcc) {
				// write pending sei data first
                if (seiData != null) {
                    output.put(seiData);
                    seiData = null;
                }

                // write encoded data
                writeLengthPrefixed(output, enc);
            }else {
                output.put(enc);
            }

            output.limit(output.position());
            output.position(0);

            // compute cts
            long pts = libx264.nativeGetTimestamp(handle);

            if (intraRefresh) {
                // restore the caller's frame time

                Long tmpts = (Long) timestampMap.remove(pts);
                if (tmpts != null) {
                    pts = tmpts.longValue();
                }
            }

            if (reorderBuffer == null) {
                // Seeded as pts, pts+1, ..., so with 2 reorder frames the buffer starts as [pts,
                // pts+1, pts+2].
                reorderBuffer = new long[libx264.nativeGetReorderFrames(handle) + 1];

                for (int i = 0; i < reorderBuffer.length; ++i) {
                    reorderBuffer[i] = pts + i;
                }
            } else {
                // The smallest, already used slot is overwritten with the new pts, which the loop
                // below moves up into place.
                reorderBuffer[0] = pts;
            }

            // one pass bubble sort
            for (int i = 0; i < reorderBuffer.length - 1; ++i) {
                // The rest of the buffer is already sorted, so one pass settles the new value. For
                // example, [120,40,80] becomes [40,80,120], giving dts 40 and offset 80 for pts
                // 120.
                if (reorderBuffer[i] <= reorderBuffer[i + 1]) {
                    break;
                }

                long tmp = reorderBuffer[i];
                reorderBuffer[i] = reorderBuffer[i + 1];
                reorderBuffer[i + 1] = tmp;
            }

            long reorderedPts = reorderBuffer[0];
            long ms = pts - reorderedPts;

            // A negative offset is only reported; its low 24 bits are still written.
            if (ms < 0) {
                System.out.println("H264 encoder warning: negative pts - dts !!!");
            }

            dts = reorderedPts;

            // Write offset
            output.put(1, (byte) ((ms >> 16) & 0xff));
            output.put(2, (byte) ((ms >> 8) & 0xff));
            output.put(3, (byte) ((ms) & 0xff));
        } else {
            output = null;
        }

        return 0l;
    }

    @Override
    public long getStatus() {
        if (output == null)
            return 0l;

        if (output.remaining() == 0) {
            return 0l;
        }

        return encodedSize;
    }
    protected ByteBuffer output = null;

    @Override
    public ByteBuffer getBuffer() {
        return output;
    }

    @Override
    public long getTimestamp() {
        return dts;
    }

    @Override
    public int getCodecId() {
        return 7;
    }

    @Override
    public int getFlags() {
        return 1;
    }

    @Override
    public void setDimension(Dimension dim) {
        // Each side is rounded up to an even number with a floor of 114: a width of 641 becomes
        // 642, and 101 becomes 114.
        dim.width = Math.max(114, ((dim.width + 1) & ~1));
        dim.height = Math.max(114, ((dim.height + 1) & ~1));
    }

    public boolean GetIntraRefresh() {
        return intraRefresh;
    }

    /**
     * Finds 00 00 01 and returns the index of its first zero; a 4-byte code 00 00 00 01 is found
     * at its second byte. The scan stops three bytes before the end and returns data.length when
     * nothing is found.
     */
    int findStartCode(byte[] data, int offset) {
        for (int i = offset; i < data.length - 3; ++i) {
            if (data[i + 0] == 0 &&
                    data[i + 1] == 0 &&
                    data[i + 2] == 0x01) {
                return i;
            }
        }

        return data.length;
    }

    /**
     * For input 00 00 00 01 67 AA 00 00 01 68 BB, it writes 00 00 00 02 67 AA then 00 00 00 02 68
     * BB. Zeros and the 0x01 are skipped, and each unit runs to the next start code or to the end.
     */
    void writeLengthPrefixed(ByteBuffer dst, byte[] src) {

        int off = findStartCode(src, 0);
        while (off < src.length) {
            // skip nul bytes (usually 0x00000001 or 0x000001)
            while (src[off] == 0) {
                off++;
            }
            off++;

            // find next start code position
            int nextoff = findStartCode(src, off);
            int dsize = nextoff - off;
            dst.put((byte) ((dsize >> 24) & 0xFF));
            dst.put((byte) ((dsize >> 16) & 0xFF));
            dst.put((byte) ((dsize >> 8) & 0xFF));
            dst.put((byte) ((dsize >> 0) & 0xFF));
            dst.put(src, off, dsize);
            off = nextoff;
        }
    }

    protected int writeAvcConfig(ByteBuffer ms, byte[] annexbConfig) {
        // Input of 6 bytes or fewer writes nothing. Input that does not begin with a start code is
        // copied unchanged as a finished record.
        if (annexbConfig.length <= 6) {
            return 0;
        }

        // detect format
        boolean isFourNulAnnexB = ((annexbConfig[0] << 24) | (annexbConfig[1] << 16) | (annexbConfig[2] << 8) | annexbConfig[3]) == 0x0000001;
        boolean isThreeNulAnnexB = ((annexbConfig[0] << 16) | (annexbConfig[1] << 8) | annexbConfig[2]) == 0x000001;

        if (!isFourNulAnnexB && !isThreeNulAnnexB) {
            ms.put(annexbConfig);
            return 0;
        }

        // convert to length-prefixed NAL units
        ByteBuffer buf = ByteBuffer.allocate(4 * annexbConfig.length / 3 + 1);
        int sps_offset = 0, sps_size = 0;
        int pps_offset = 0, pps_size = 0;
        writeLengthPrefixed(buf, annexbConfig);
        buf.limit(buf.position());
        buf.position(0);
        while (buf.position() < buf.limit()) {
            int nalu_size =
                    ((buf.get(buf.position() + 0) & 0xFF) << 24) |
                    ((buf.get(buf.position() + 1) & 0xFF) << 16) |
                    ((buf.get(buf.position() + 2) & 0xFF) << 8) |
                    ((buf.get(buf.position() + 3) & 0xFF) << 0);

            // The unit type is the low 5 bits of the byte after the length prefix.
            int nalu_type = buf.get(buf.position() + 4) & 0x1f;

            // type SEI
            if (nalu_type == 6) {
                seiData = ByteBuffer.allocate(nalu_size + 4);
                seiData.put(buf.array(), buf.position(), nalu_size + 4);
                seiData.flip();
            } // type SPS
            else if (nalu_type == 7) {
                sps_offset = buf.position() + 4;
                sps_size = nalu_size;
            } // type PPS
            else if (nalu_type == 8) {
                pps_offset = buf.position() + 4;
                pps_size = nalu_size;
            }

            // move to next NAL unit
            buf.position(Math.min(buf.position() + nalu_size + 4, buf.limit()));
        }


        // A real unit offset is at least 4, so 0 means no SPS was seen; the record is still
        // written.
        if (sps_offset == 0) {
            System.out.println("no sps");
        }

        if (pps_offset == 0) {
            System.out.println("no pps");
        }



        // write to flv AVCC data packet
        ms.put((byte) 0x01);
        // The three bytes that follow the SPS unit's header byte are copied into the record.
        ms.put(buf.get(sps_offset + 1));
        ms.put(buf.get(sps_offset + 2));
        ms.put(buf.get(sps_offset + 3));
        ms.put((byte) 0xff);

        // Then the SPS, with a 2-byte big-endian length, followed by the PPS in the same form.
        ms.put((byte) 0xE1);
        ms.put((byte) ((sps_size >> 8) & 0xFF));
        ms.put((byte) ((sps_size >> 0) & 0xFF));
        ms.put(buf.array(), sps_offset, sps_size);

        ms.put((byte) 0x01);
        ms.put((byte) ((pps_size >> 8) & 0xFF));
        ms.put((byte) ((pps_size >> 0) & 0xFF));
        ms.put(buf.array(), pps_offset, pps_size);

        return 0;
    }
}

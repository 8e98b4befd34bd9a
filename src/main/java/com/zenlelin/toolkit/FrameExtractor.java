package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHFLVIdxReader;
import com.zenlelin.rtmp.FlvIndexEntry;
import com.zenlelin.rtmp.encoder.Svc2Encoder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Decodes the FLV video the toolkit's own encoders write back into pictures: Screen Video 1
 * (codec id 3, rtmp.encoder.Svc1Encoder) and Screen Video 2 (codec id 6, rtmp.encoder.Svc2Encoder).
 */
public class FrameExtractor {

	/** The Screen Video 2 palette that Svc2Encoder indexes, as 0xRRGGBB. */
	protected static final int[] PALETTE = Svc2Encoder.getPalette();

	/**
	 * Returns the picture shown at timestamp: the video tags from the last keyframe up to the last
	 * one at or before timestamp, decoded in turn. Throws IOException when there is no such tag or
	 * it holds another codec.
	 */
	public BufferedImage ExtractFrame(CVHFLVIdxReader flvReader, long timestamp) throws IOException {
		ArrayList<ByteBuffer> frames = new ArrayList<ByteBuffer>();
		for (FlvIndexEntry e : flvReader.GetIdx()) {
			// Tag type 9 is video; its first byte holds the frame type (1 = keyframe) and the codec id.
			if (e.tagType != 9 || e.dataSize < 1)
				continue;
			if (e.timestamp > timestamp)
				break;
			CVHAMF pkt = flvReader.ReadPacket(e);
			if (pkt == null)
				throw new IOException("Cannot read the video tag at " + e.offset);
			if ((pkt.m_data.get(0) & 0xf0) == 0x10)
				frames.clear();
			frames.add(pkt.m_data);
		}
		if (frames.isEmpty())
			throw new IOException("No video frame at or before " + timestamp);

		BufferedImage image = null;
		for (ByteBuffer frame : frames)
			image = decodeFrame(frame, image);
		return image;
	}

	/**
	 * Applies one Screen Video frame to image (a new one on a size change). Blocks run left to
	 * right from the bottom row up, each a zlib stream of pixel rows from the bottom up; size 0
	 * keeps the block of the previous frame. Version 1 pixels are BGR bytes; version 2 blocks
	 * carry a flag byte (0x10) and pixels that are a palette index, or 15-bit RGB with the top bit
	 * set.
	 */
	protected BufferedImage decodeFrame(ByteBuffer data, BufferedImage image) throws IOException {
		int codec = data.get() & 0x0f;
		if (codec != 3 && codec != 6)
			throw new IOException("Unsupported video codec " + codec);
		int w = data.getShort() & 0xffff;
		int h = data.getShort() & 0xffff;
		int blockWidth = ((w >> 12) + 1) * 16, width = w & 0xfff;
		int blockHeight = ((h >> 12) + 1) * 16, height = h & 0xfff;
		// Version 2 frame flags: no keyframe image and no palette of its own are supported.
		if (codec == 6 && data.get() != 0)
			throw new IOException("Unsupported Screen Video 2 frame flags");
		if (image == null || image.getWidth() != width || image.getHeight() != height)
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		int blocksPerRow = (width + blockWidth - 1) / blockWidth;
		int blocksPerCol = (height + blockHeight - 1) / blockHeight;
		byte[] pixels = new byte[blockWidth * blockHeight * 3];
		for (int n = 0; n < blocksPerRow * blocksPerCol; n++) {
			int size = data.getShort() & 0xffff;
			if (size == 0)
				continue;
			if (codec == 6) {
				size--;
				if (data.get() != 0x10)
					throw new IOException("Unsupported Screen Video 2 block flags");
			}
			Inflater inflater = new Inflater();
			inflater.setInput(data.array(), data.position(), size);
			try {
				inflater.inflate(pixels);
			} catch (DataFormatException e) {
				throw new IOException("Bad block data: " + e.getMessage());
			} finally {
				inflater.end();
			}
			data.position(data.position() + size);

			int x0 = (n % blocksPerRow) * blockWidth;
			int y0 = (n / blocksPerRow) * blockHeight;
			int p = 0;
			for (int y = 0; y < Math.min(blockHeight, height - y0); y++) {
				for (int x = x0; x < Math.min(x0 + blockWidth, width); x++) {
					int rgb;
					if (codec == 3) {
						rgb = ((pixels[p + 2] & 0xff) << 16) | ((pixels[p + 1] & 0xff) << 8) | (pixels[p] & 0xff);
						p += 3;
					} else if ((pixels[p] & 0x80) == 0) {
						rgb = PALETTE[pixels[p++]];
					} else {
						int c = ((pixels[p] & 0x7f) << 8) | (pixels[p + 1] & 0xff);
						p += 2;
						// Each 5-bit channel widens to 8 bits by repeating its top bits.
						rgb = (expand(c >> 10) << 16) | (expand(c >> 5) << 8) | expand(c);
					}
					image.setRGB(x, height - 1 - y0 - y, rgb);
				}
			}
		}
		return image;
	}

	private static int expand(int c) {
		c &= 0x1f;
		return (c << 3) | (c >> 2);
	}
}

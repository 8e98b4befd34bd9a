package com.zenlelin.toolkit;

import static com.zenlelin.TestProcesses.run;
import static org.junit.jupiter.api.Assertions.*;

import com.zenlelin.rtmp.AmfType;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.CVHAMFInvoke;
import com.zenlelin.rtmp.CVHFLVIdxReader;
import com.zenlelin.rtmp.FlvIndexEntry;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** E9: MetaExtractor's main over a Screen Video 1 FLV (ffmpeg's flashsv) with two metadata packets. */
class MetaExtractorTest {
	static final int W = 160, H = 100;

	@TempDir
	Path dir;

	static String main(String... args) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream saved = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			MetaExtractor.main(args);
		} finally {
			System.setOut(saved);
		}
		return out.toString();
	}

	static void tag(DataOutputStream out, int type, long ts, byte[] data) throws Exception {
		out.writeInt((type << 24) | data.length);
		out.writeInt((int) ((ts & 0xffffff) << 8 | ts >>> 24));
		out.write(new byte[3]);
		out.write(data);
		out.writeInt(data.length + 11);
	}

	/** A script tag as ScreenStreamer sends it: "onMetaData" and an object of named values. */
	static byte[] meta(CVHAMFData... values) {
		CVHAMFInvoke invoke = new CVHAMFInvoke();
		invoke.m_array.add(new CVHAMFData("onMetaData"));
		CVHAMFData obj = new CVHAMFData(AmfType.ValObject);
		for (CVHAMFData v : values)
			obj.m_array.add(v);
		invoke.m_array.add(obj);
		ByteBuffer b = invoke.storeData();
		return java.util.Arrays.copyOf(b.array(), b.position());
	}

	@Test
	void writesOnePngPerMetaGroupHoldingTheDecodedFrame() throws Exception {
		// A still picture with a moving box: keyframes every 5 frames, delta frames between.
		String src = dir.resolve("src.flv").toString();
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "smptebars=size=" + W + "x" + H
				+ ":rate=5[a];color=white:size=16x16:rate=5[b];[a][b]overlay=x=t*40:y=8",
				"-t", "2", "-g", "5", "-c:v", "flashsv", src);
		byte[] rgb = run("ffmpeg", "-v", "error", "-i", src, "-f", "rawvideo", "-pix_fmt", "rgb24", "-");

		// The same tags with two metadata packets, before the video tags at 600 and 1400 ms.
		CVHFLVIdxReader in = new CVHFLVIdxReader();
		assertEquals(0, in.Open(src));
		ByteArrayOutputStream flv = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(flv);
		out.write(in.GetHeaders());
		out.writeInt(0);
		for (FlvIndexEntry e : in.GetIdx()) {
			if (e.tagType == 9 && e.timestamp == 600)
				tag(out, 18, 600, meta(new CVHAMFData("intro/a", "title"), new CVHAMFData(1.0, "slide")));
			if (e.tagType == 9 && e.timestamp == 1400)
				tag(out, 18, 1400, meta(new CVHAMFData(2.0, "slide"), new CVHAMFData("x", "other")));
			tag(out, e.tagType, e.timestamp, in.ReadPacket(e).m_data.array());
		}
		in.Finish();
		Path file = dir.resolve("meta.flv");
		Files.write(file, flv.toByteArray());

		String prefix = dir.resolve("clip").toString();
		assertEquals("Operation has completed successfully.", main(file.toString(), prefix, "title,slide").trim());

		// A group is written at the first later packet, with the frame at the time of the last write.
		String[] names = { "clip_0_title-intro_a,slide-1.0.png", "clip_600_slide-2.0.png" };
		assertEquals(2, dir.toFile().list((d, n) -> n.endsWith(".png")).length);
		for (int k = 0; k < 2; k++) {
			BufferedImage png = ImageIO.read(dir.resolve(names[k]).toFile());
			int frame = k * 3, bad = 0;
			for (int y = 0; y < H; y++)
				for (int x = 0; x < W; x++) {
					int p = ((frame * H + y) * W + x) * 3;
					int want = (rgb[p] & 0xff) << 16 | (rgb[p + 1] & 0xff) << 8 | (rgb[p + 2] & 0xff);
					if ((png.getRGB(x, y) & 0xffffff) != want)
						bad++;
				}
			assertEquals(0, bad, names[k]);
		}
	}

	@Test
	void refusesTooFewArgumentsAndFilesThatAreNotFlv() throws Exception {
		assertTrue(main("a.flv", "out").startsWith("Syntax: <filename.flv> <outputpath\\fileprefix>"));
		File notFlv = dir.resolve("x.flv").toFile();
		Files.write(notFlv.toPath(), "not a video".getBytes());
		assertEquals("Bad FLV file.", main(notFlv.toString(), dir.resolve("p").toString(), "title").trim());
	}
}

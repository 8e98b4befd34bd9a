package com.zenlelin.mpegts;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * E10: CMpegTsParser's main over an H.264 MPEG-TS file that ffmpeg made, run in a scratch working
 * directory that holds it as "e:\hdpvr.m2ts". Skipped while the parser is out of the build.
 */
class CMpegTsParserTest {
	@TempDir
	Path dir;

	List<String> run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), String.join(" ", cmd));
		return new ArrayList<String>(Arrays.asList(out.split("\n")));
	}

	@Test
	void listsThePesPacketsFfprobeReports() throws Exception {
		assumeTrue(getClass().getResource("CMpegTsParser.class") != null, "CMpegTsParser is not built yet");
		// libx264 with B-frames, so pts and dts differ
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc", "-t", "2", "-c:v", "libx264", "-f", "mpegts", "hdpvr.ts");
		List<String> expected = new ArrayList<String>();
		for (String line : run("ffprobe", "-v", "error", "-show_entries", "packet=pts,dts,size", "-of", "csv=p=0", "hdpvr.ts")) {
			String[] f = line.split(",");
			if (f.length >= 3)
				expected.add(String.format("pts = %s, dts = %s, size = %s", f[0], f[1], f[2]));
		}
		Files.move(dir.resolve("hdpvr.ts"), dir.resolve("e:\\hdpvr.m2ts"));

		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		List<String> lines = run(java, "-cp", System.getProperty("java.class.path"), "com.zenlelin.mpegts.CMpegTsParser");
		// A packet is complete when the next one starts, so the file's last one may stay unprinted.
		assertTrue(lines.size() >= expected.size() - 1, lines.size() + " of " + expected.size());
		assertEquals(expected.subList(0, lines.size()), lines);
	}
}

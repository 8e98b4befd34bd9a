package com.zenlelin;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The child processes the tests start: the program in a child JVM, ffmpeg and ffprobe. */
public final class TestProcesses {

	/** The command that runs args in a child JVM with this JVM's class path and module limit. */
	public static List<String> javaCommand(String... args) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(ProcessHandle.current().info().command().get());
		List<String> jvm = ManagementFactory.getRuntimeMXBean().getInputArguments();
		for (int i = 0; i < jvm.size(); i++)
			if (jvm.get(i).startsWith("--limit-modules"))
				cmd.addAll(jvm.subList(i, jvm.get(i).contains("=") ? i + 1 : i + 2));
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.addAll(List.of(args));
		return cmd;
	}

	/** Runs cmd to its end and returns its standard output; it must exit with 0 within a minute. */
	public static byte[] run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		byte[] out = p.getInputStream().readAllBytes();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), String.join(" ", cmd));
		return out;
	}

	/** ffprobe's csv lines for entries of the stream at url, trimmed; "" or an error line when none plays. */
	public static String probe(String url, String entries) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-rw_timeout", "4000000", "-show_entries", entries,
				"-of", "csv=p=0", url).redirectErrorStream(true).start();
		try {
			String out = new String(p.getInputStream().readAllBytes());
			assertTrue(p.waitFor(30, TimeUnit.SECONDS));
			return out.trim();
		} finally {
			p.destroyForcibly();
		}
	}
}

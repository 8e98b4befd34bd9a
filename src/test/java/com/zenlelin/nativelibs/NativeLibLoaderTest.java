package com.zenlelin.nativelibs;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import com.zenlelin.toolkit.util.IVHEventHandler;

/**
 * The libs path at start-up (set_libspath, the worker's loadlibs): the licence refuses the h264
 * and camera libraries even when the libs path holds them, and the game library, which has no
 * Linux file, ends in the loader's Error.
 */
class NativeLibLoaderTest {

	@Test
	void refusedLibrariesEndInNoPermissionAndAMissingFileInError() throws Exception {
		// The loader builds once the h264 encoder it starts does; until then this test waits.
		Class<?> loaderClass;
		try {
			loaderClass = Class.forName("com.zenlelin.nativelibs.NativeLibLoader");
		} catch (ClassNotFoundException e) {
			loaderClass = null;
		}
		assumeTrue(loaderClass != null, "NativeLibLoader is not built yet");

		Path libs = Files.createTempDirectory("libs");
		Files.write(libs.resolve("libx264_amd64.so"), new byte[] { 1, 2, 3 });
		Map<String, String> status = new ConcurrentHashMap<>();
		IVHEventHandler events = (type, descr, context) -> {
			if ("loadlibs".equals(type) && !context.isEmpty())
				status.put(context, descr);
		};

		Thread loader = (Thread) loaderClass.getConstructor(IVHEventHandler.class).newInstance(events);
		String libsPath = libs.toUri().toString();
		loaderClass.getMethod("startLoad", String.class, String.class).invoke(loader, libsPath, "h264,camera,game");
		loader.join(10000);

		assertEquals(LibLoadStatus.NoPermission.getStatus(), status.get("h264"));
		assertEquals(LibLoadStatus.NoPermission.getStatus(), status.get("camera"));
		assertEquals(LibLoadStatus.Error.getStatus(), status.get("game"));
		assertFalse(new File(System.getProperty("java.io.tmpdir"), "jscrcap_libx264_amd64.so").exists(), "nothing copied");
	}
}

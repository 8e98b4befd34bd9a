/*
 * Resolves, caches and loads native libraries for the JVM, and runs on its own thread to build and
 * report the h264, camera and game loaders. The first startLoad call stores the base URL and
 * requested names under lock and starts the thread, whose run builds each requested loader and
 * sends loadlibs events. Later calls only update those fields and call reportLibraries.
 * loadLibrary handles one LoadRequest: it fills the expected size and MD5 through lookupLibrary
 * and reuses a matching prefixed copy in libDir or the temp directory. Otherwise it streams the
 * file from class resources or baseUrl, checks downloads with fileMd5, writes a second copy and
 * loads through loadWithFallback. All configuration lives in static fields shared by every
 * instance and thread.
 */
package com.zenlelin.nativelibs;

import com.zenlelin.rtmp.encoder.H264Encoder;
import com.zenlelin.toolkit.engine.LicenseManager;
import com.zenlelin.toolkit.util.CVHCameraSource;
import com.zenlelin.toolkit.util.GameCaptureLoader;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * Loads native libraries for the current platform.
 * 
 * Libraries with a key are checked against the license policy first.
 * A local copy is reused when its size and MD5 match the request's table;
 * otherwise the library is taken from the class resources or downloaded
 * from the base URL.
 */
public class NativeLibLoader extends Thread {
	
	/**
	 * Rows follow the layout lookupLibrary reads: file name, 32-digit hex MD5, then the byte size
	 * as a decimal string.
	 */
	static String[][] libraries = {	
			{ "CameraSource_amd64.dll", "9b1deaa72fecb835fa712e350c44d7ce", "494592" }, 
			{ "CameraSource_linux_amd64", "0ea0b033af27f2feec1a9561c9d6c842", "25184" }, 
			{ "CameraSource_linux_x86", "7bc8e53caff39dafefc9e93b92f57fd2", "23084" }, 
			{ "CameraSource_mac_x86", "55e341ff9547db5a235a0e605ffc7aab", "25688" }, 
			{ "CameraSource_x86.dll", "024c5aeae5c3118b0c06af4128142142", "376832" }, 
			{ "jbroadcaster.zip", "6138959a05d33071f86f34da83404d42", "8892780" }, 
			{ "libNativeApi_amd64.dll", "a9af5e1cb39de5cb8efaf47de671ee97", "10752" }, 
			{ "libNativeApi_amd64.jnilib", "0f213e05babe204193690588404b12df", "33632" }, 
			{ "libNativeApi_amd64.so", "b95cedaaba5c9ae16fdbaba8f1326e68", "18382" }, 
			{ "libNativeApi_x86.dll", "5ab2dcb4c25632ca156daaaa40eed27f", "8704" }, 
			{ "libNativeApi_x86.jnilib", "6a3e21d8fb2eb73e976bb2adb9138887", "37896" }, 
			{ "libNativeApi_x86.so", "16dca78aa0ed011bcba847b00e265c0d", "16920" }, 
			{ "libopenh264-1.3.0-linux32.so", "120f117bfc898a7633c383edf1438778", "1115265" }, 
			{ "libopenh264-1.3.0-linux64.so", "b0811cb6671d2c55c0f8d23e1b413141", "1175025" }, 
			{ "libopenh264-1.3.0-osx32.dylib", "211d2669707c045cec7b9ab0c80ec35a", "836676" }, 
			{ "libopenh264-1.3.0-osx64.dylib", "53ea5d84419d2d32809ac37222b9d1cb", "816960" }, 
			{ "libopenh264api_amd64.dll", "2e7c701b4e528daee8b0710833f2587c", "64000" }, 
			{ "libopenh264api_amd64.jnilib", "375298c91486e29d0cdd2a61e4270a2e", "18936" }, 
			{ "libopenh264api_amd64.so", "1e1f83a647af6ccd9b2e00262779dcc7", "27027" }, 
			{ "libopenh264api_x86.dll", "2430c0cf18d1de5f8d0ebd299e13a2ec", "59904" }, 
			{ "libopenh264api_x86.jnilib", "9a4cdf0c1f46ac68a7c3cf1d9a394cc1", "22920" }, 
			{ "libopenh264api_x86.so", "98cb1ae5c6c382c2eb1a56a5e213030e", "21264" }, 
			{ "libvidcap.dylib", "089cdc8c4ad72d4cf36016e5ebc11785", "53232" }, 
			{ "libvidcap_amd64.so", "4a01f09b318ac142b76c73b2cce19335", "151050" }, 
			{ "libvidcap_x86.so", "e17cbf5ceb98a2e43fb394b1b5340f36", "131658" }, 
			{ "libw7aac_amd64.dll", "32977c44837e0da8d5e522b4f2a32e91", "67584" }, 
			{ "libw7aac_amd64.jnilib", "e5444aab88dc043e0c1f8511386c6ba9", "25416" }, 
			{ "libw7aac_x86.dll", "efc9106c7e0ddd9875c8e64359376ea2", "56832" }, 
			{ "libw7aac_x86.jnilib", "4cf185787858fbec578c93aed971db61", "25156" }, 
			{ "libx264_amd64.dll", "cc08527001fd5069c22e8516aa0cbe7d", "1131008" }, 
			{ "libx264_amd64.jnilib", "9372c6ab4920e5d8775ffa2bf4ab786e", "922216" }, 
			{ "libx264_amd64.so", "8095ffe40f7befc46b287b16465a4ca4", "1129696" }, 
			{ "libx264_android_arm.so", "c73d8a3480f34ca6a022d803fa3c2e32", "478938" }, 
			{ "libx264_android_arm7.so", "aee5fd90e6623a4ff79f954ccdbfb964", "496758" }, 
			{ "libx264_x86.dll", "9589eb8ff0b0f284a63789ddcd161be9", "1175040" }, 
			{ "libx264_x86.jnilib", "844a56177b72299905fbd6ee8c2d1b2f", "928772" }, 
			{ "libx264_x86.so", "a99841092d61eec891a778edca65214a", "1185440" }, 
			{ "openh264-1.3.0-win32msvc.dll", "d6d2d97f444c222dbd56c785d59a5796", "546304" }, 
			{ "openh264-1.3.0-win64msvc.dll", "a0b4de154a5697dd8cbed14d37882338", "635392" }, 
			{ "PostprocAEC_amd64.dll", "1712b5d0b32f3e35ed315efcd8f6b16d", "227328" }, 
			{ "PostprocAEC_x86.dll", "96c44242cb472539ec758307d0aacc83", "203264" }, 
			{ "PostprocPaperCam_amd64.dll", "1352a6c67aa7a5667e699f4181cddeb2", "1707520" }, 
			{ "PostprocPaperCam_x86.dll", "413e9b3739e8b6db643b3c2337182a9d", "1204224" }, 
			{ "PostprocPPT_x86.dll", "10bfdbfd4dad6826ea721fb54f5700ca", "21504" }, 
			{ "XSplitGameSource_amd64.dll", "abd9a1649eddb520242d44e28bd2c67e", "293888" }, 
			{ "XSplitGameSource_x86.dll", "0c316e9ff97f50f0f1d92eee1125f9f3", "239104" }		
	};
	
	public static boolean initialized = false, downloading = false;
	public static String libPath = null; 
	/**
	 * Static, so the handler given to the most recent constructor gets events from every instance
	 * and from loadLibrary's download progress.
	 */
	protected static IVHEventHandler eventHandler;
	
	/**
	 * Guards baseUrl and requestedLibs between startLoad and the download step of loadLibrary,
	 * which may run on another thread.
	 */
	public static Object lock = new Object();
	public static String baseUrl = null;
	public static String requestedLibs = null;
	/**
	 * Inserted before the CPU tag by platformLibraryName; for example, suffix d turns name_x86.dll
	 * into name_d_x86.dll.
	 */
	public static String libSuffix = "";
	/**
	 * Directory for cached copies; when null or empty, loadLibrary uses the java.io.tmpdir system
	 * property.
	 */
	public static String libDir = null;
	
	/**
	 * Record which loaders have been built, so reportLibraries only builds those that run has not.
	 */
	private static boolean h264Started = false, cameraStarted = false, gameStarted = false;
	
	/**
	 * Only stores the handler; loading begins when startLoad starts the thread.
	 */
	public NativeLibLoader(IVHEventHandler handler) {
		eventHandler = handler;
	}
	
	/**
	 * Starts loading the requested libraries, or reports their status if loading was already started.
	 * @param newUrl base URL to download libraries from
	 * @param newLibs comma-separated list of libraries to load
	 */
	public void startLoad(String newUrl, String newLibs) {
		// Null becomes empty so the stored base is non-null, which marks loading as started; an
		// empty base later turns off downloading in loadLibrary.
		if (newUrl == null)
			newUrl = "";

		synchronized (lock) {
			// Only the first call reaches start(); a Thread may be started once, and later calls
			// just update the settings and report.
			if (baseUrl == null) {
				baseUrl = newUrl;
				requestedLibs = newLibs;
			} else {
				if (baseUrl != newUrl)
					baseUrl = newUrl;
				if (requestedLibs != newLibs)
					requestedLibs = newLibs;
				// Runs while lock is held, so any loader it builds is built under the lock.
				reportLibraries();
				return;
			}
		}
		// Called outside the lock, so the caller never waits on loading, which happens in run on
		// the new thread.
		start();
	}
	
	@Override
	public void run() {
		// Events use type loadlibs, then a status word, then the library key or an empty string.
		if (eventHandler != null)
			eventHandler.VHEvent("loadlibs", "starting", "");

		// Names are split on commas without trimming, so entries must match h264, camera or game
		// exactly.
		List<String> libs = null;
		if (requestedLibs != null)
			libs = Arrays.asList(requestedLibs.split(","));
		
		// The loader object is built only for its side effects, and its static status is reported
		// right after.
		if (libs != null && libs.contains("h264")) { // touch only specified
			h264Started = true;
			new H264Encoder();
			if (eventHandler != null)
				eventHandler.VHEvent("loadlibs", H264Encoder.nativeStatus.getStatus(), "h264");
		}
		
		if (libs != null && libs.contains("camera")) {
			cameraStarted = true;
			new CVHCameraSource();
			if (eventHandler != null)
				eventHandler.VHEvent("loadlibs", CVHCameraSource.loadStatus.getStatus(), "camera");
		}
		
		if (libs != null && libs.contains("game")) {
			gameStarted = true;
			new GameCaptureLoader();
			if (eventHandler != null)
				eventHandler.VHEvent("loadlibs", GameCaptureLoader.loadStatus.getStatus(), "game");
		}
		
		// Sent after all requested loaders, even when none were requested or requestedLibs is
		// null.
		if (eventHandler != null)
			eventHandler.VHEvent("loadlibs", "started", "");
	}
	
	/**
	 * Re-reports each requested loader for a repeated startLoad, building any not yet built, and
	 * ends with skipped where run ends with started.
	 */
	public void reportLibraries() {
		if (eventHandler == null)
			return;
		
		List<String> libs = null;
		if (requestedLibs != null)
			libs = Arrays.asList(requestedLibs.split(","));
		
		if (libs != null && libs.contains("h264")) { // touch only specified
			if (!h264Started) {
				h264Started = true;
				new H264Encoder();
			}
			eventHandler.VHEvent("loadlibs", H264Encoder.nativeStatus.getStatus(), "h264");
		}
		
		if (libs != null && libs.contains("camera")) {
			if (!cameraStarted) {
				cameraStarted = true;
				new CVHCameraSource();
			}
			eventHandler.VHEvent("loadlibs", CVHCameraSource.loadStatus.getStatus(), "camera");
		}
		
		if (libs != null && libs.contains("game")) {
			if (!gameStarted) {
				gameStarted = true;
				new GameCaptureLoader();
			}
			eventHandler.VHEvent("loadlibs", GameCaptureLoader.loadStatus.getStatus(), "game");
		}
		
		// Sent even when no name matched, so the listener always sees where the report ends.
		eventHandler.VHEvent("loadlibs", "skipped", "");
	}
	
	/**
	 * Fills the expected MD5 and size of the request from its table.
	 * @param request
	 */
	protected static void lookupLibrary(LoadRequest request) {
		// Scans every row, so with duplicate names the last match wins; short rows and a null
		// table leave the fields unchanged, and a non-numeric size throws NumberFormatException.
		if (request.table != null) {
			for (int i = 0; i < request.table.length; i++) {
				if (request.table[i] != null && request.table[i].length > 2) {
					if (request.table[i][0].compareTo(request.fileName) == 0) {
						request.expectedMd5 = request.table[i][1].toLowerCase();
						request.expectedSize = Integer.parseInt(request.table[i][2]);
					}
				}
			}
		}
	}
	
	/**
	 * Loads a specific library with a library request.
	 * @param request to be provided.
	 * @return LibLoadStatus of the loaded library.
	 */
	public static LibLoadStatus loadLibrary(LoadRequest request)
	{
		if(request == null)
			return LibLoadStatus.Error;

		
		if (request.fileName == null || request.fileName.length() == 0)
			return LibLoadStatus.Error;
		
		// A non-empty key lets the license policy decide; a permission of 0 returns before any
		// file is touched.
		if (request.key != null && request.key.length() > 0) {
			if (LicenseManager.getInstance().getPolicy().getApiPermission(request.key, request.fileName) == 0)
				return LibLoadStatus.NoPermission;
		}
		
		// Take expected MD5 and size from the request's table
		lookupLibrary(request);
		String expectedMd5 = request.expectedMd5;
		int expectedSize = request.expectedSize;
		
		// Cached copies are named jscrcap_ plus the file name; a twin named jscrcap2_ is the
		// source loadWithFallback copies from.
		String tmpPath = libDir;
		if (tmpPath == null || tmpPath.length() == 0)
			tmpPath = System.getProperty("java.io.tmpdir");
		
		// Avoids a doubled separator; for example, /tmp/ and a.so give /tmp/jscrcap_a.so.
		if (tmpPath.endsWith(File.separator))
			request.localPath = tmpPath + "jscrcap_" + request.fileName;
		else
			request.localPath = tmpPath + File.separator + "jscrcap_" + request.fileName;
		
		InputStream is = null;
		File f = new File(tmpPath, "jscrcap_" + request.fileName);
		File f2 = new File(tmpPath, "jscrcap2_" + request.fileName);
		
		if (f.exists()) {
			// A directory at that path is reported as an error rather than replaced.
			if (f.isFile() == false)
				return LibLoadStatus.Error;

			// The cache is trusted only when the table gave a positive size and a 32-digit MD5 and
			// the file length equals that size; otherwise the file is fetched again.
			if (expectedSize > 0 && expectedMd5.length() == 32 && expectedSize == f.length()) {
				String openMD5 = "";
				try {
					FileInputStream fis = new FileInputStream(f);
					byte[] cFile;

					// Reads the whole file in one call; if fewer bytes arrive, openMD5 stays empty
					// and the cache counts as stale.
					cFile = new byte[(int) f.length()];
					if (fis.read(cFile) == cFile.length) {
						MessageDigest mdgst = MessageDigest.getInstance("MD5");
						mdgst.update(cFile);
						// BigInteger drops leading zeros, so the loop pads to 32 digits; a digest
						// whose first byte is 0x0a gives 31 digits and gets one 0.
						openMD5 = new BigInteger(1, mdgst.digest()).toString(16);

						while (openMD5.length() < 32) {
							openMD5 = "0" + openMD5;
						}
					}
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				} 

				// On a match the cached copy is loaded only when keepCopy is set; either way the
				// status is AlreadyLoaded.
				if (expectedMd5.compareTo(openMD5.toLowerCase()) == 0) {
					if (request.keepCopy)
						loadWithFallback(f.getAbsolutePath(), f2.getAbsolutePath(), 0);
					return LibLoadStatus.AlreadyLoaded;
				}
			}
		}

		// No valid local copy; take it from the resources or the base URL
		URL targetURL = null;
		String base;
		int filesize = 0;
		boolean downloaded = false;

		// Two passes: class resources first, then baseUrl; a resource counts only if both URL and
		// stream exist, and a failed download leaves both null.
		for (int i = 0; i < 2; i++) {
			if (i == 0) {
				// Check resources first
				targetURL = NativeLibLoader.class.getResource(request.fileName);
				is = NativeLibLoader.class.getResourceAsStream(request.fileName);
				if (targetURL != null && is != null)
					break;
				targetURL = null;
				is = null;
				continue;
			}

			if (i == 1) {
				synchronized (lock) {
					// Read under lock because startLoad may replace it from another thread.
					base = baseUrl;
				}
				if (base != null && base.length() > 0) {
					try {
						// A base B and file a.so give B/a.so.
						targetURL = new URL(String.format("%s/%s", base, request.fileName));
						URLConnection urlCon = targetURL.openConnection();
						urlCon.connect();
						// The content length is -1 when unknown, which turns off progress events;
						// openStream then opens the data stream separately.
						filesize = urlCon.getContentLength();
						is = targetURL.openStream();
						// Only downloaded files are checked against the table after writing;
						// resource copies are not.
						downloaded = true;
						break;
					} catch (MalformedURLException e1) {
						targetURL = null;
						is = null;
					} catch (IOException e) {
						targetURL = null;
						is = null;
					}
				}
			}
		}

		if (targetURL == null || is == null)
			return LibLoadStatus.Error;

		FileOutputStream fos = null;
		System.out.println(String.format("libsrc: %s", targetURL.toString()));
		try {
			boolean retry = true;
			int prefix = 1;

			// If an old copy can't be deleted, a number is prepended and the delete retried, e.g.
			// jscrcap_a.so, then 1jscrcap_a.so, then 21jscrcap_a.so; request.localPath keeps the
			// first name.
			while (retry) {
				retry = false;

				if (f.exists()) {
					if (f.delete() == false)
						retry = true;
				}
				if (retry == true)
					f = new File(f.getParent(), new StringBuilder().append(prefix++).append(f.getName()).toString());
			}

			fos = new FileOutputStream(f);
		} catch (IOException e) {
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (request.keepCopy)
				loadWithFallback(f.getAbsolutePath(), f2.getAbsolutePath(), 0);
			return LibLoadStatus.AlreadyLoaded;
		}

		LibLoadStatus ls = LibLoadStatus.Loaded;
		try {
			long lengthRead = 0, lastPercent = -1;
			byte[] buffer = new byte[1024];
			int segmentLength = is.read(buffer);

			while (segmentLength != -1) {
				lengthRead += segmentLength;
				fos.write(buffer, 0, segmentLength);

				// Progress needs a known size and fires only when the whole percent rises; 512000
				// of 1024000 bytes gives 50.
				if (filesize > 0) {
					int percent = (int) (lengthRead * 100 / filesize);
					// Maps the request key to the names run uses, so listeners can match progress
					// to h264, camera or game; other keys pass through unchanged.
					String key = request.key;
					if ("libx264".equals(key))
						key = "h264";
					else if ("CameraSource".equals(key))
						key = "camera";
					else if ("GameSource".equals(key))
						key = "game";

					if (lastPercent < percent && eventHandler != null) {
						lastPercent = percent;
						// The payload is key, percent, total size and bytes read, joined by
						// commas.
						eventHandler.VHEvent("loadlibs", "DownloadProgress",
								key + "," + lastPercent + "," + filesize + "," + lengthRead);
					}
				}

				segmentLength = is.read(buffer);
			}
		} catch (IOException e) {
			// A read failure marks Error, but both streams are still closed and the partial file
			// still copied; it is only loaded when the status is Loaded.
			ls = LibLoadStatus.Error;
			e.printStackTrace();
		}
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A downloaded library must match the size and MD5 of the request's table
		if (ls == LibLoadStatus.Loaded && downloaded && expectedMd5 != null && expectedMd5.length() == 32) {
			if ((expectedSize > 0 && expectedSize != f.length()) || expectedMd5.compareTo(fileMd5(f)) != 0) {
				ls = LibLoadStatus.Error;
				f.delete();
				return ls;
			}
		}

		// Copies the written file to the jscrcap2_ name, which loadWithFallback copies from if the
		// first load fails.
		InputStream localIS = null;
		OutputStream localOS = null;
		try {
			localIS = new FileInputStream(f);
			localOS = new FileOutputStream(f2);

			int sz;
			byte[] buffer = new byte[1024];
			while ((sz = localIS.read(buffer)) > 0) {
				localOS.write(buffer, 0, sz);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			if (localIS != null)
				localIS.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			if (localOS != null)
				localOS.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Only a Loaded result with keepCopy loads the library into this JVM.
		if (ls == LibLoadStatus.Loaded && request.keepCopy) {
			loadWithFallback(f.getAbsolutePath(), f2.getAbsolutePath(), 0);
		}

		return ls;
	}

	/**
	 * Streams the file in 1 KB blocks, unlike the cache check, which reads it whole; returns empty
	 * on any failure, which never equals a 32-digit expected MD5.
	 */
	private static String fileMd5(File file) {
		String md5 = "";
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			MessageDigest mdgst = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[1024];
			int sz;
			while ((sz = in.read(buffer)) != -1) {
				mdgst.update(buffer, 0, sz);
			}
			md5 = new BigInteger(1, mdgst.digest()).toString(16);
			while (md5.length() < 32) {
				md5 = "0" + md5;
			}
		} catch (IOException e) {
			e.printStackTrace();
			md5 = "";
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			md5 = "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return md5.toLowerCase();
	}

	/**
	 * Try 0 loads libPath directly; each later try copies libPath2 next to libPath as tryNo_ plus
	 * its name and loads that, so try 1 for /tmp/jscrcap_a.so uses /tmp/1_jscrcap_a.so.
	 */
	public static void loadWithFallback(String libPath, String libPath2, int tryNo) {
		if (tryNo == 0) {
			try {
				System.load(libPath);
			} catch (UnsatisfiedLinkError e) {
				loadWithFallback(libPath, libPath2, tryNo+1);
			}
		} else {
			File f2 = new File(libPath2);
			// An unreadable second copy ends the chain without loading anything.
			if (!f2.canRead()) { // locked, possibly in use
				System.out.println("File in use / Unable to read file.");
				return;
			}

			File f1 = new File(libPath);
			File f1Tmp = new File(f1.getParent(), tryNo + "_" + f1.getName());

			// If the tryNo_ file can't be deleted, nothing is copied and the next number is tried.
			boolean copy = true;
			boolean existed = f1Tmp.exists();
			if (f1Tmp.exists()) {
				if (f1Tmp.delete() == false)
					copy = false;
			}

			if (copy) {
				InputStream is = null;
				OutputStream os = null;
				try {
					is = new FileInputStream(f2);
					os = new FileOutputStream(f1Tmp);

					int sz;
					byte[] buffer = new byte[1024];
					while ((sz = is.read(buffer)) > 0) {
						os.write(buffer, 0, sz);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					if (is != null)
						is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				try {
					if (os != null)
						os.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				try {
					System.load(f1Tmp.getAbsolutePath());
				} catch (UnsatisfiedLinkError e) {
					// Another try follows only when this tryNo_ file already existed, so a failed
					// load of a fresh copy ends the chain.
					if (existed)
						loadWithFallback(libPath, libPath2, tryNo + 1);
				}
			} else {
				loadWithFallback(libPath, libPath2, tryNo + 1);
			}
		}
	}

	/**
	 * Maps a base name to this JVM's file name; libx264 on Linux with os.arch amd64 gives
	 * libx264_amd64.so, and an unknown CPU or OS gives null.
	 */
	public static String platformLibraryName(String name) {
		// Formats library name for the JVM.
		String platformName = null;
		String OS = System.getProperty("os.name").toLowerCase();
		String CPU = System.getProperty("os.arch").toLowerCase();
		String platformCPU = null;

		// Checks run in order with string comparison: armv7 and armv8 give arm7, armv6 gives arm,
		// i386 gives x86, and x86_64 gives amd64 by its ending.
		if (CPU.startsWith("armv") && CPU.compareTo("armv7") >= 0)
			platformCPU = "arm7";
		else if (CPU.startsWith("arm"))
			platformCPU = "arm";
		else if (CPU.endsWith("86"))
			platformCPU = "x86";
		else if (CPU.endsWith("64"))
			platformCPU = "amd64";

		if (platformCPU != null) { // if arch is supported
			String libSuffix2 = "";
			if (libSuffix != null && libSuffix.length() > 0)
				libSuffix2 = libSuffix + "_";

			// Each OS gets one extension, .dll, .jnilib or .so; any other OS leaves the result
			// null.
			if (OS.startsWith("windows"))
				platformName = String.format("%s_%s%s.dll", name, libSuffix2, platformCPU);
			else if (OS.startsWith("mac"))
				platformName = String.format("%s_%s%s.jnilib", name, libSuffix2, platformCPU);
			else if (OS.startsWith("linux"))
				platformName = String.format("%s_%s%s.so", name, libSuffix2, platformCPU);
		}

		return platformName;
	}
}

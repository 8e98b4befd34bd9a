/*
 * Copies native libraries into a temp directory, checks them against an MD5 digest and byte length
 * from a table, and loads them with System.load. The first load call stores baseUrl and libList
 * and starts this thread. Its run method splits libList on commas and constructs the h264, camera
 * and game classes, sending each one's native status to the event handler. Later load calls update
 * the same static fields under lock and run reloadLibs on the caller's thread instead. loadLibrary
 * finds a file in the classpath or under baseUrl, writes it as jscrcap_<name>, and also writes a
 * jscrcap2_ copy that loadNative falls back to.
 */
package com.zenlelin.nativelibs;

import com.zenlelin.toolkit.util.CVHCameraSource;
import com.zenlelin.toolkit.util.GameSource;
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
 * All state is static, so every instance shares baseUrl, libList, the handler and the loaded
 * flags; an instance is started as a thread only by the first load call.
 */
public class NativeLibLoader extends Thread {
	
	//primary key is the filename, then md5 and length of a file
	static String[][] libTable = new String[][]{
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
		{ "libvidcap.dylib", "089cdc8c4ad72d4cf36016e5ebc11785", "53232" },
		{ "libvidcap_amd64.so", "4a01f09b318ac142b76c73b2cce19335", "151050" },
		{ "libvidcap_x86.so", "e17cbf5ceb98a2e43fb394b1b5340f36", "131658" },		
		{ "libx264_amd64.dll", "cc08527001fd5069c22e8516aa0cbe7d", "1131008" },
		{ "libx264_amd64.jnilib", "9372c6ab4920e5d8775ffa2bf4ab786e", "922216" },
		{ "libx264_amd64.so", "8095ffe40f7befc46b287b16465a4ca4", "1129696" },
		{ "libx264_android_arm.so", "c73d8a3480f34ca6a022d803fa3c2e32", "478938" },
		{ "libx264_android_arm7.so", "aee5fd90e6623a4ff79f954ccdbfb964", "496758" },
		{ "libx264_x86.dll", "9589eb8ff0b0f284a63789ddcd161be9", "1175040" },
		{ "libx264_x86.jnilib", "844a56177b72299905fbd6ee8c2d1b2f", "928772" },
		{ "libx264_x86.so", "a99841092d61eec891a778edca65214a", "1185440" },
		
		{ "PostprocAEC_amd64.dll", "1712b5d0b32f3e35ed315efcd8f6b16d", "227328" },
		{ "PostprocAEC_x86.dll", "96c44242cb472539ec758307d0aacc83", "203264" },
		{ "PostprocPaperCam_amd64.dll", "1352a6c67aa7a5667e699f4181cddeb2", "1707520" },
		{ "PostprocPaperCam_x86.dll", "413e9b3739e8b6db643b3c2337182a9d", "1204224" },
		{ "PostprocPPT_x86.dll", "10bfdbfd4dad6826ea721fb54f5700ca", "21504" },
		
		{ "XSplitGameSource_amd64.dll", "abd9a1649eddb520242d44e28bd2c67e", "293888" },
		{ "XSplitGameSource_x86.dll", "0c316e9ff97f50f0f1d92eee1125f9f3", "239104" },
	};
	
	public static boolean libsReady = false;
	public static boolean busy = false;	

	public static String pathOverride = null;
	
	/**
	 * Every constructor overwrites this, so the most recently built loader's handler gets all
	 * events. When it is null, run sends nothing and reloadLibs does nothing.
	 */
	protected static IVHEventHandler eventHandler = null;
	
	/**
	 * Guards baseUrl and libList between load and the download step in loadLibrary, which can run
	 * on other threads.
	 */
	public static Object lock = new Object();
	public static String baseUrl = null;
	public static String libList = null;
	public static String tempDirDefault = "";
	/**
	 * When null or empty, loadLibrary uses the java.io.tmpdir system property instead.
	 */
	public static String tempDirectory = null;
	
	/**
	 * Set when a group is first constructed; reloadLibs checks these so it only reports status for
	 * groups already built.
	 */
	private static boolean h264Loaded = false;
	private static boolean cameraLoaded = false;
	private static boolean gameLoaded = false;
	
	public NativeLibLoader(IVHEventHandler evHandler){
		super();
		eventHandler = evHandler;
	}
	
	/**
	 * A null url is stored as "", so baseUrl is non-null after the first call. That non-null value
	 * is what sends later calls to reloadLibs rather than starting a thread a second time.
	 */
	public void load(String url, String liblist){
		if(url==null) url = "";
		
		synchronized (lock){
			if(baseUrl!=null){
				
				if(baseUrl!=url){
					baseUrl = url;
				}
				
				if(libList != liblist) {
					libList = liblist;
				}
				
				//if it is already in progress, then it's going to reload libs
				reloadLibs();
				return;
			}
			baseUrl = url;
			libList = liblist;
		}

		// Called after the lock is released, so run executes on the new thread.
		this.start();
	}
	
	@Override
	public void run(){
		
		if(eventHandler!=null) eventHandler.VHEvent("loadlibs", "starting", "");
		
		List<String> loadlibs = null;
		
		// The split is on bare commas with no trimming: "h264,camera" gives ["h264","camera"], but
		// "h264, camera" leaves " camera", which matches no group. A null libList skips every
		// group and sends only the starting and started events.
		if(libList!=null){
			loadlibs = Arrays.asList(libList.split(","));
		}
		
		///H264 encoder
		if(loadlibs!=null&&loadlibs.contains("h264")){
			// The flag is set before construction, so reloadLibs treats this group as already
			// built.
			h264Loaded = true;
			com.zenlelin.rtmp.encoder.H264Encoder hh = new com.zenlelin.rtmp.encoder.H264Encoder();
			// The second event argument carries the status text and the third names the group.
			if(eventHandler!=null) eventHandler.VHEvent("loadlibs", hh.nativeStatus.getText(), "h264");
		}
		
		////Camera
		if(loadlibs!=null&&loadlibs.contains("camera")){
			cameraLoaded = true;
			CVHCameraSource cc = new CVHCameraSource();
			if(eventHandler!=null) eventHandler.VHEvent("loadlibs", cc.nativeStatus.getText(), "camera");
		}
		
		////GameSource
		if(loadlibs!=null&&loadlibs.contains("game")){
			gameLoaded = true;
			GameSource games = new GameSource();
			if(eventHandler!=null) eventHandler.VHEvent("loadlibs", games.nativeStatus.getText(), "game");
		}
		
		
		if(eventHandler!=null) eventHandler.VHEvent("loadlibs", "started", "");
	}
	
	/**
	 * Runs on the caller's thread.
	 */
	public void reloadLibs(){
		
		if(eventHandler==null) return;
		
		List<String> loadlibs = null;
		
		if(libList!=null){
			loadlibs = Arrays.asList(libList.split(","));
		}
		
		///H264 encoder
		if(loadlibs!=null&&loadlibs.contains("h264")){
			if(!h264Loaded){
				h264Loaded = true;
				@SuppressWarnings("unused")
				com.zenlelin.rtmp.encoder.H264Encoder hh = new com.zenlelin.rtmp.encoder.H264Encoder();
			}
			// Reads the class's static nativeStatus, so status is sent even when no instance is
			// built here.
			eventHandler.VHEvent("loadlibs", com.zenlelin.rtmp.encoder.H264Encoder.nativeStatus.getText(), "h264");
		}
		
		////Camera
		if(loadlibs!=null&&loadlibs.contains("camera")){
			if(!cameraLoaded){
				cameraLoaded = true;
				@SuppressWarnings("unused")
				CVHCameraSource cc = new CVHCameraSource();
			}
			eventHandler.VHEvent("loadlibs", CVHCameraSource.nativeStatus.getText(), "camera");
		}
		
		////GameSource
		if(loadlibs!=null&&loadlibs.contains("game")){
			if(!gameLoaded){
				gameLoaded = true;
				@SuppressWarnings("unused")
				GameSource games = new GameSource();
			}
			eventHandler.VHEvent("loadlibs", GameSource.nativeStatus.getText(), "game");
		}
		
		// Ends with "skipped" rather than "started", so the handler can tell a reload from the
		// first run.
		eventHandler.VHEvent("loadlibs", "skipped", "");
	}
	
	/**
	 * Returns Error for a null config or an empty fileName. Returns NoPermission when libName is
	 * non-empty and the policy check returns 0. Otherwise it either reuses a verified cached file
	 * (AlreadyLoaded) or copies a new one (Loaded or Error).
	 */
	public static LoadResult loadLibrary(LibraryConfig config){
		
		if(config==null) return LoadResult.Error;
		if(config.fileName==null||config.fileName.length()==0) return LoadResult.Error;
		
		if(config.libName!=null && config.libName.length()>0){
			if(com.zenlelin.toolkit.permission.PermissionManager.getInstance().getPolicy().checkPermission(config.libName, config.fileName)==0){
				return LoadResult.NoPermission;
			}
		}
		
		// Until a table row matches, size 0 and a digest whose length is not 32 turn off both
		// checks, both for a cached file and after a download.
		String expectedMd5 = "";
		int expectedSize = 0;
		
		if(config.table!=null){
			// The loop never breaks, so the last row whose name equals fileName, case-sensitively,
			// wins. Rows shorter than three entries are skipped. A size that is not a number makes
			// parseInt throw NumberFormatException.
			for(int i=0; i<config.table.length; i++){
				
				if(config.table[i]==null||config.table[i].length<3) continue;
				
				if(config.table[i][0].compareTo(config.fileName)==0){
					expectedMd5 = config.table[i][1].toLowerCase();
					expectedSize = Integer.parseInt(config.table[i][2]);
					config.expectedMd5 = expectedMd5;
					config.expectedSize = expectedSize;
				}
			}
		}
		
		String tempDir = tempDirectory;
		if( tempDir==null || tempDir.length()==0 ){
			//system temp dir
			tempDir = System.getProperty("java.io.tmpdir");
		}
		
		// Avoids a doubled separator: "/tmp/" plus fileName "libx264_x86.so" gives
		// "/tmp/jscrcap_libx264_x86.so". targetPath is set only here, even if the write step below
		// picks a numbered name.
		if( tempDir.endsWith(File.separator) ){
			config.targetPath = tempDir + "jscrcap_" + config.fileName;
		}else{
			config.targetPath = tempDir + File.separator + "jscrcap_" + config.fileName;
		}
		
		// f2 is the working copy passed to System.load. f3 is the jscrcap2_ copy that loadNative
		// reads when loading f2 fails.
		File f2 = new File(tempDir, "jscrcap_" + config.fileName);
		File f3 = new File(tempDir, "jscrcap2_" + config.fileName);
		if(f2.exists()){
			// A directory with the target name makes the whole call return Error.
			if(!f2.isFile()) return LoadResult.Error;

			boolean ok = false;
			// A cached file is reused only when both expected values are known; otherwise ok stays
			// false and the file is replaced.
			if(expectedSize>0 && expectedMd5.length()==32){
									
				if(expectedSize==f2.length()){

					//get the md5
					String md5sum = "";
					FileInputStream fin;
					try {
						fin = new FileInputStream(f2);
						byte[] buf = new byte[(int) f2.length()];
						
						int bytesRead;
						
						bytesRead = fin.read(buf);
						ok = (bytesRead==buf.length);
						
						if(ok){
							MessageDigest digest = MessageDigest.getInstance("MD5");
							digest.update(buf);
							// BigInteger drops leading zero digits, so a digest beginning with
							// byte 0x0a prints 31 hex characters and the loop pads it back to 32.
							md5sum = new BigInteger(1, digest.digest()).toString(16);
							while(md5sum.length()<32){ md5sum = "0" + md5sum; }
						}
						
						fin.close();
					} catch (IOException e) {
						e.printStackTrace();
						ok = false;
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
						ok = false;
					}
					
					if(ok){
						ok = (expectedMd5.compareTo(md5sum.toLowerCase())==0);
					}
					
				}else{
					//not same size
					ok = false;
				}
			}

			// On reuse the file is loaded only when keepCopy is set, and f3 is not rewritten, so
			// the fallback uses whatever jscrcap2_ file already exists.
			if(ok){
				if(config.keepCopy) NativeLibLoader.loadNative(f2.getAbsolutePath(), f3.getAbsolutePath(), 0);
				return LoadResult.AlreadyLoaded;
			}
		}

		URL url1 = null;
		InputStream inputStream = null;
		int contentLength = 0;
		// Looks in two places in order: a resource beside this class (attempt 0), then baseUrl
		// (attempt 1).
		for (int i = 0; i < 2; i++) {
			if (i == 0) {
				url1 = NativeLibLoader.class.getResource(config.fileName);
				inputStream = NativeLibLoader.class.getResourceAsStream(config.fileName);
				if (!(url1 == null || inputStream == null)) {
					break;
				}
				else {
					// Both are cleared so a half-found resource does not count.
					url1 = null;
					inputStream = null;
				}
			}
			else if (i == 1) {
				String baseUrl;
				// baseUrl is read under lock because load may change it on another thread.
				synchronized (lock) {
					baseUrl = NativeLibLoader.baseUrl;
				}
	
				String surl = null;
				// An empty baseUrl, which load stores for a null url, ends the search and leads to
				// Error.
				if (baseUrl == null || baseUrl.length() <= 0) {
					break;
				}
				else {
					try {
						// No slash is stripped: base "B" and file "libx264_x86.so" give
						// "B/libx264_x86.so", while "B/" gives "B//libx264_x86.so".
						surl = String.format("%s/%s", baseUrl, config.fileName);
						url1 = new URL(surl);
	
						URLConnection connection = url1.openConnection();
						connection.connect();
	
						// this will be useful in downloading the file
						contentLength = connection.getContentLength();
						inputStream = url1.openStream();
						break;
					} catch (MalformedURLException e) {
						url1 = null;
						inputStream = null;
					} catch (IOException e) {
						url1 = null;
						inputStream = null;
					}
				}
			}
		}
		
		if (url1 == null || inputStream == null) {
			return LoadResult.Error;
		}

		System.out
				.println(String.format("libsrc: %s", url1.toString()));

		FileOutputStream fileOutputFileStream;

		// If the old file can't be deleted, a counter prefix is added, and prefixes build up. For
		// example, "jscrcap_x" becomes "1jscrcap_x", then "21jscrcap_x".
		int fc = 1;
		boolean ok;
		do {
			ok=true;
			if (f2.exists() && !f2.delete())
				ok = false;

			if (!ok) {
				File n2 = new File(f2.getParent(), (fc++) + f2.getName());
				f2 = n2;
			}

		} while (!ok);

		// If the file can't be opened for writing, the source stream is closed, an existing copy
		// is loaded when keepCopy is set, and the call returns AlreadyLoaded.
		try {
			fileOutputFileStream = new FileOutputStream(f2);
		} catch (IOException e) {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			if(config.keepCopy) NativeLibLoader.loadNative(f2.getAbsolutePath(), f3.getAbsolutePath(), 0);
			return LoadResult.AlreadyLoaded;

		}

		LoadResult result = LoadResult.Loaded;

		try {
			long total = 0;
			int percent = -1;

			byte[] buffer = new byte[1024];
			int bufferLength = 0; // used to store a temporary size of the buffer

			// now, read through the input buffer and write the contents to the file
			while ((bufferLength = inputStream.read(buffer)) != -1) {
				// add the data in the buffer to the file in the file output stream
				total += bufferLength;
				fileOutputFileStream.write(buffer, 0, bufferLength);

				// report the download progress
				if (contentLength > 0) {
					// total is a long, so total*100 does not overflow int: 512000 of 1024000 gives
					// 50.
					int curpc = (int)(total * 100 / contentLength);
					// Maps libName to the group key used in libList so the handler can match
					// progress to h264, camera or game; any other name is passed through
					// unchanged.
					String pname = config.libName;
					if(pname=="libx264"){
						pname = "h264";
					}else if(pname=="CameraSource"){
						pname = "camera";
					}else if(pname=="GameSource"){
						pname = "game";
					}
					
					// An event is sent only when the whole percent rises, so at most 101 events (0
					// to 100). The payload is "name,percent,contentLength,total".
					if (percent < curpc) {
						percent = curpc;
						if(eventHandler!=null) eventHandler.VHEvent("loadlibs", "DownloadProgress", pname+","+percent+","+contentLength+","+total);
					}
				}
			}
		} catch (IOException e) {
			result = LoadResult.Error;
			e.printStackTrace();
		}
		
		try {
			fileOutputFileStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Checked only after a successful copy with a known size and digest. On a mismatch the
		// file is deleted and the call returns Error.
		if (result == LoadResult.Loaded && expectedSize > 0 && expectedMd5.length() == 32) {
			// md5Of returns null on failure, and equals(null) is false, so an unreadable file also
			// fails here.
			if (f2.length() != expectedSize || !expectedMd5.equals(md5Of(f2))) {
				f2.delete();
				return LoadResult.Error;
			}
		}

		// copy
		InputStream cin = null;
		OutputStream cout = null;
		// Copies f2 to f3 so loadNative has a second file to copy from.
		try {

			cin = new FileInputStream(f2);
			cout = new FileOutputStream(f3);

			byte[] buf = new byte[1024];
			int len;
			while ((len = cin.read(buf)) > 0) {
				cout.write(buf, 0, len);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			if(cin!=null) cin.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			if(cout!=null) cout.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Loaded only after a successful copy with keepCopy set; otherwise the caller gets the
		// file without it being loaded.
		if (result == LoadResult.Loaded && config.keepCopy) {
			NativeLibLoader.loadNative(f2.getAbsolutePath(), f3.getAbsolutePath(), 0);
		}

		return result;
		
	}

	/**
	 * Reads the file in 8 KB chunks and returns a lowercase, zero-padded 32-character hex digest,
	 * or null on an I/O error or a missing algorithm.
	 */
	private static String md5Of(File f){
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					digest.update(buf, 0, n);
				}
				String sum = new BigInteger(1, digest.digest()).toString(16);
				while (sum.length() < 32) { sum = "0" + sum; }
				return sum.toLowerCase();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * tries 0 loads fname directly. Each UnsatisfiedLinkError retries with tries+1, which copies
	 * fname_2 into "<tries>_<name>" beside fname and loads that copy.
	 */
	public static void loadNative(String fname, String fname_2, int tries){
		
		if(tries==0){
			try{
				System.load(fname);
			}catch(UnsatisfiedLinkError e){
				loadNative(fname, fname_2, tries+1);
			}
		}else{
			File n2 = new File(fname_2);
			// An unreadable backup ends the retries without loading.
			if(!n2.canRead()){
				System.out.println("File in use / Unable to read file.");	
				return;
			}
			
			File n1 = new File(fname);
            // fname "/tmp/jscrcap_a.so" with tries 2 gives "/tmp/2_jscrcap_a.so".
            File fc = new File(n1.getParent(), (tries)+"_"+n1.getName());
            // Retries continue only past numbered names that already existed. A fresh copy that
            // fails to load prints the error and stops, which ends the recursion.
            boolean existed = fc.exists();
            
            boolean ok = true;
            
            if(fc.exists()){
                if(!fc.delete()) ok=false;
            }
            if(ok){
                //copy
            	InputStream cin = null;
            	OutputStream cout = null;
                    try {
                        cin = new FileInputStream(n2);
                        cout = new FileOutputStream(fc);

                    byte[] buf = new byte[1024];
                    int len;
                    while((len=cin.read(buf))>0){
                        cout.write(buf,0,len);
                    }
                } catch(FileNotFoundException ex){
                    ex.printStackTrace();
                } catch(IOException e){
                    e.printStackTrace();
                }
                
                try{
                    if(cin!=null) cin.close();
                } catch(IOException e){
                    e.printStackTrace();
                }
                
                try{
                    if(cout!=null) cout.close();
                } catch(IOException e){
                    e.printStackTrace();
                }
                
                try{
                	System.load(fc.getAbsolutePath());
                }catch(UnsatisfiedLinkError e){
                	if(existed) loadNative(fname, fname_2, tries+1);
                	else e.printStackTrace();
                }

            } else {
            	// If the stale numbered copy can't be deleted, the next number is tried.
            	loadNative(fname, fname_2, tries+1);
            }
		}
	}
}

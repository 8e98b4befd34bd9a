/*
 * Puts native libraries in the temporary directory and loads them after checking their size and
 * MD5 digest. startLoading stores a source base URL and a comma-separated list of library groups
 * under a shared lock, then starts this thread. The thread constructs the loader class for each
 * requested group and reports that group's status to the event handler. A later call reports the
 * current statuses instead of loading again. loadLibrary reuses a "jscrcap_"-prefixed copy whose
 * size and digest match the entry's table; otherwise it copies the library from a class resource
 * or the base URL and checks the digest of what it wrote before calling System.load.
 */
package com.zenlelin.nativelibs;

import com.zenlelin.codec.H264Encoder;
import com.zenlelin.toolkit.engine.LicenseManager;
import com.zenlelin.toolkit.util.CameraLibraryLoader;
import com.zenlelin.toolkit.util.GameCaptureLoader;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.UserPrincipal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class LibraryLoader extends Thread
{
	/**
	 * Each row holds a file name, an expected 32-character hex MD5 digest and a byte size as text,
	 * which is the shape loadLibrary reads from an entry's table.
	 */
	static String[][] libTable = {
		{ "CameraSource_amd64.dll", "ed8ce02ead04d86904a76dd4ae925357", "465408" },
		{ "CameraSource_linux_amd64", "0ea0b033af27f2feec1a9561c9d6c842", "25184" },
		{ "CameraSource_linux_x86", "7bc8e53caff39dafefc9e93b92f57fd2", "23084" },
		{ "CameraSource_mac_x86", "55e341ff9547db5a235a0e605ffc7aab", "25688" },
		{ "CameraSource_x86.dll", "e07ecab2618b00352945babce3573334", "353792" },
		{ "libNativeApi_amd64.dll", "88bfe6519640a8b7ac04d823b3469f82", "7680" },
		{ "libNativeApi_amd64.jnilib", "0f213e05babe204193690588404b12df", "33632" },
		{ "libNativeApi_amd64.so", "c2cbb48f93f2fa2a8cb10bac2109f9ae", "18382" },
		{ "libNativeApi_x86.dll", "35f373fc7506d8164ce9c17edee20859", "6656" },
		{ "libNativeApi_x86.jnilib", "6a3e21d8fb2eb73e976bb2adb9138887", "37896" },
		{ "libNativeApi_x86.so", "171a719fa38fa0026d7f025ac008ef4a", "16900" },
		{ "libvidcap.dylib", "089cdc8c4ad72d4cf36016e5ebc11785", "53232" },
		{ "libvidcap_amd64.so", "4a01f09b318ac142b76c73b2cce19335", "151050" },
		{ "libvidcap_x86.so", "e17cbf5ceb98a2e43fb394b1b5340f36", "131658" },
		{ "libx264_amd64.dll", "ba9f9e594ce3681084db5852e61aecb0", "1007104" },
		{ "libx264_amd64.jnilib", "7ac84cdb67f5b18ef5ea8c6c33cf66b3", "931400" },
		{ "libx264_amd64.so", "324080ccb61065a30448f0d1bcfee447", "1015008" },
		{ "libx264_x86.dll", "667d1c706370e11065ac7523ae740702", "1037312" },
		{ "libx264_x86.jnilib", "ec06a35a95b27fd4867b773ffd6924e8", "958188" },
		{ "libx264_x86.so", "d57789e5932c70cf40cf479ed9539027", "1074848" },
		{ "PostprocAEC_amd64.dll", "68a43f8285c16ef9897ad89d3554f289", "120320" },
		{ "PostprocAEC_x86.dll", "7dd3ae7806469ca35e33613dfdcbbcf2", "90624" },
		{ "PostprocPaperCam_amd64.dll", "1352a6c67aa7a5667e699f4181cddeb2", "1707520" },
		{ "PostprocPaperCam_x86.dll", "413e9b3739e8b6db643b3c2337182a9d", "1204224" },
		{ "PostprocPPT_x86.dll", "10bfdbfd4dad6826ea721fb54f5700ca", "21504" },
		{ "XSplitGameSource_amd64.dll", "49ddfeea21fd38adb6db58f151f86731", "282624" },
		{ "XSplitGameSource_x86.dll", "0915b21f53ed5c5cfaed96ff3377f854", "230912" },
	};

	public static boolean		initialized		= false;
	public static boolean		loadAttempted	= false;

	protected IVHEventHandler	eventHandler;
	/**
	 * Guards sourceBaseUrl and requestedLibs; a non-null sourceBaseUrl marks that loading has
	 * already been claimed by one startLoading call.
	 */
	public static Object		lock			= new Object();
	public static String		sourceBaseUrl	= null;
	public static String		requestedLibs	= null;

	public LibraryLoader(IVHEventHandler eventHandler)
	{
		this.eventHandler = eventHandler;
	}

	/**
	 * A null base URL becomes "" so the field still turns non-null and later calls take the skip
	 * path; loadLibrary treats "" as having no remote source.
	 */
	public void startLoading(String baseUrl, String libs)
	{
		if (baseUrl == null)
			baseUrl = "";
		synchronized (lock)
		{
			if (sourceBaseUrl != null)
			{
				reportSkipped();
				return;
			}
			sourceBaseUrl = baseUrl;
			requestedLibs = libs;
		}
		// The thread starts only after the lock is released, so run and loadLibrary can take the
		// lock without waiting on this call.
		this.start();
	}

	/**
	 * Group names must match exactly after splitting on commas, so "h264, camera" yields "h264"
	 * and " camera", and the camera group is not loaded.
	 */
	@Override
	public void run()
	{
		if (eventHandler != null)
			eventHandler.VHEvent("loadlibs", "starting", "");

		List<String> libsList = null;
		if (requestedLibs != null)
			libsList = Arrays.asList(requestedLibs.split(","));

		if (libsList != null && libsList.contains("h264"))
		{
			// The new instance is discarded; the status reported next is read from the class's
			// static field, which construction is expected to have set.
			new H264Encoder();
			if (eventHandler != null)
				eventHandler.VHEvent("loadlibs", H264Encoder.libStatus.getStatus(), "h264");
		}

		if (libsList != null && libsList.contains("camera"))
		{
			new CameraLibraryLoader();
			if (eventHandler != null)
				eventHandler.VHEvent("loadlibs", CameraLibraryLoader.status.getStatus(), "camera");
		}

		if (libsList != null && libsList.contains("game"))
		{
			new GameCaptureLoader();
			if (eventHandler != null)
				eventHandler.VHEvent("loadlibs", GameCaptureLoader.loadStatus.getStatus(), "game");
		}
	}

	/**
	 * Called when loading was already claimed, so the caller still receives one status per group,
	 * as a first load would send.
	 */
	public void reportSkipped()
	{
		if (eventHandler == null)
			return;
		eventHandler.VHEvent("loadlibs", "skipping", "");
		eventHandler.VHEvent("loadlibs", H264Encoder.libStatus.getStatus(), "h264");
		eventHandler.VHEvent("loadlibs", CameraLibraryLoader.status.getStatus(), "camera");
		eventHandler.VHEvent("loadlibs", GameCaptureLoader.loadStatus.getStatus(), "game");
	}

	public static LibLoadStatus loadLibrary(LibraryEntry entryObj)
	{
		if (entryObj == null)
			return LibLoadStatus.Error;
		if (entryObj.fileName == null || entryObj.fileName.length() == 0)
			return LibLoadStatus.Error;

		// An empty or null token skips the permission check; a result of 0 from the policy refuses
		// the load.
		if (entryObj.authToken != null && entryObj.authToken.length() > 0)
		{
			if (0 == LicenseManager.getInstance().getPolicy().getApiPermission(entryObj.authToken, entryObj.fileName))
			{
				return LibLoadStatus.NoPermission;
			}
		}

		String[][] libTable = entryObj.libTable;

		String libMd5 = "";
		int libSize = 0;

		if (libTable != null)
		{
			// If several rows match, the last one wins. With no match the digest stays "" and the
			// size stays 0, which turns off reuse checks and forbids a remote download.
			for (int i = 0; i < libTable.length; i++)
			{
				if (libTable[i] != null && libTable[i].length > 2 && libTable[i][0].compareTo(entryObj.fileName) == 0)
				{
					libMd5 = libTable[i][1].toLowerCase();
					libSize = Integer.parseInt(libTable[i][2]);
				}
			}
		}

		boolean failSafeLoad = false;

		// Avoids a doubled separator: a tmpdir of "/tmp/" gives "/tmp/jscrcap_name", and "/tmp"
		// gets the separator inserted.
		if (System.getProperty("java.io.tmpdir").endsWith(File.separator))
			entryObj.tempPath = System.getProperty("java.io.tmpdir") + "jscrcap_" + entryObj.fileName;
		else
			entryObj.tempPath = System.getProperty("java.io.tmpdir") + File.separator + "jscrcap_" + entryObj.fileName;

		/* Check if we already have the library in the temporary directory. */
		File libFile = new File(System.getProperty("java.io.tmpdir"), "jscrcap_" + entryObj.fileName);
		if (libFile.exists())
		{
			String existingMd5 = "";
			long existingSize = 0;

			if (!libFile.isFile())
			{
				return LibLoadStatus.Error;
			}

			// A cached copy is checked only when the table gives both a size and a 32-character
			// digest; otherwise the only thing recorded is whether the current user owns it, for
			// use if overwriting fails.
			if (libSize > 0 && libMd5.length() == 32)
			{
				existingSize = libFile.length();
				if (libSize == existingSize)
				{
					try
					{
						FileInputStream fis;
						fis = new FileInputStream(libFile);
						byte[] libRawData = new byte[(int) libFile.length()];
						if (fis.read(libRawData) == libRawData.length)
						{
							MessageDigest md = MessageDigest.getInstance("MD5");
							md.update(libRawData);
							// BigInteger drops leading zero digits, so a digest whose first byte
							// is 0x0a prints as 31 characters, and the loop below prepends one
							// "0".
							BigInteger bi = new BigInteger(1, md.digest());
							existingMd5 = bi.toString(16);
							while (existingMd5.length() < 32)
								existingMd5 = "0" + existingMd5;
						}

					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					catch (NoSuchAlgorithmException e)
					{
						e.printStackTrace();
					}
					// If reading or hashing fails, existingMd5 stays "" and no 32-character digest
					// matches it, so the method goes on to extract a fresh copy over the old one.
					if (libMd5.compareTo(existingMd5.toLowerCase()) == 0)
					{
						if (entryObj.loadAfterVerify)
							System.load(libFile.getAbsolutePath());
						return LibLoadStatus.AlreadyLoaded;
					}
				}
			}
			else
				failSafeLoad = ownedByUser(libFile);
		}

		/*
		 * No verified copy in the temporary directory: look for a source to extract it from.
		 */

		URL inputFilePath = null;
		InputStream inputFile = null;
		boolean remoteSource = false;

		// Sources are tried in order: first a resource beside this class, then the configured base
		// URL; the loop breaks at the first one that opens.
		for (int sourceSel = 0; sourceSel < 2; sourceSel++)
		{
			if (sourceSel == 0)
			{
				// check class resources
				inputFilePath = LibraryLoader.class.getResource(entryObj.fileName);
				inputFile = LibraryLoader.class.getResourceAsStream(entryObj.fileName);
				// A resource counts only if both its URL and its stream resolve; otherwise both
				// are cleared so the next source is tried.
				if (inputFilePath == null || inputFile == null)
				{
					inputFilePath = null;
					inputFile = null;
				}
				else
					break;
			}
			else if (sourceSel == 1)
			{
				String baseUrl;
				synchronized (lock)
				{
					baseUrl = sourceBaseUrl;
				}

				if (baseUrl != null && baseUrl.length() > 0)
				{
					// fetch from the configured base URL
					try
					{
						// A base of "B" and the file "lib.so" give "B/lib.so"; any opening error
						// clears both values, and the final check returns Error.
						inputFilePath = new URL(String.format("%s/%s", baseUrl, entryObj.fileName));
						inputFile = inputFilePath.openStream();
						remoteSource = true;
						break;
					}
					catch (MalformedURLException e1)
					{
						inputFilePath = null;
						inputFile = null;
					}
					catch (IOException e)
					{
						inputFilePath = null;
						inputFile = null;
					}

				}
			}

		}

		if (inputFilePath == null || inputFile == null)
		{
			return LibLoadStatus.Error;
		}

		// A remote download is refused when the table has no digest, because the copy could not be
		// verified afterwards.
		if (remoteSource && libMd5.length() != 32)
		{
			try
			{
				inputFile.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return LibLoadStatus.Error;
		}

		// extract to temp
		System.out.println(String.format("libsrc: %s", inputFilePath.toString()));

		byte[] buffer = null;

		FileOutputStream fos = null;

		try
		{
			// Opening the stream truncates any existing copy; if opening fails, an unverified copy
			// owned by the current user is loaded as it is.
			fos = new FileOutputStream(libFile);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			try
			{
				inputFile.close();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
			if (libFile.exists() && failSafeLoad)
			{
				if (entryObj.loadAfterVerify)
					System.load(libFile.getAbsolutePath());
				return LibLoadStatus.AlreadyLoaded;
			}
			return LibLoadStatus.Error;
		}

		LibLoadStatus status = LibLoadStatus.Loaded;

		MessageDigest copyDigest = null;
		try
		{
			// The digest is built during the copy so the written file need not be read again; if
			// MD5 is unavailable, the digest stays empty and the check below fails.
			copyDigest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		try
		{
			// copy the library into the temporary file
			buffer = new byte[1024];
			int len = inputFile.read(buffer);
			while (len != -1)
			{
				fos.write(buffer, 0, len);
				if (copyDigest != null)
					copyDigest.update(buffer, 0, len);
				len = inputFile.read(buffer);
			}
		}
		catch (IOException e)
		{
			status = LibLoadStatus.Error;
			e.printStackTrace();
		}
		try
		{
			fos.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		try
		{
			inputFile.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Copies with no listed digest, which can only come from class resources here, are
		// accepted without a check.
		if (status == LibLoadStatus.Loaded && libMd5.length() == 32)
		{
			String copiedMd5 = "";
			if (copyDigest != null)
			{
				copiedMd5 = new BigInteger(1, copyDigest.digest()).toString(16);
				while (copiedMd5.length() < 32)
					copiedMd5 = "0" + copiedMd5;
			}
			if (libMd5.compareTo(copiedMd5.toLowerCase()) != 0)
			{
				status = LibLoadStatus.Error;
				// The rejected copy is deleted so a later call cannot find it and load it.
				libFile.delete();
			}
		}
		if (status == LibLoadStatus.Loaded && entryObj.loadAfterVerify)
			System.load(libFile.getAbsolutePath());
		return status;

	}

	/**
	 * True when the current user owns the file: an unlisted copy that cannot be overwritten is
	 * loaded as it is only then, since another of the user's processes may hold it open.
	 */
	private static boolean ownedByUser(File file)
	{
		try
		{
			UserPrincipal user = file.toPath().getFileSystem().getUserPrincipalLookupService()
				.lookupPrincipalByName(System.getProperty("user.name"));
			// A failed name lookup or a file system without owner support yields false, so no
			// fallback load happens.
			return user.equals(Files.getOwner(file.toPath()));
		}
		catch (IOException | UnsupportedOperationException e)
		{
			return false;
		}
	}
}

/*
 * Loads native camera libraries when the class initializes, then forwards camera calls to
 * CameraCaptureManager or to the CameraSource_windows natives. When os.name starts with mac or
 * linux and the arch is recognised, a secondary library is loaded first; unless that returns
 * Error, the platform camera library is loaded too. A non-null unixCameraLib routes every call
 * except GetCameraFrame2 to CameraCaptureManager. A failed load prints a message; otherwise
 * NativeLibLoader.initialized is set.
 */
package com.zenlelin.toolkit.util;

import com.zenlelin.nativelibs.CameraSource_windows;
import com.zenlelin.nativelibs.LibLoadStatus;
import com.zenlelin.nativelibs.LoadRequest;
import com.zenlelin.nativelibs.NativeLibLoader;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CVHCameraSource 
{
	public static LibLoadStatus loadStatus = LibLoadStatus.Undefined;
	public static LoadRequest cameraLib = null;
	public static LoadRequest unixCameraLib = null;
	
	static
	{
		String unixLibName = GetLibNameUnix();
		
		if(unixLibName != null)
		{
			unixCameraLib = new LoadRequest(unixLibName, "CameraSourceUnix");
			unixCameraLib.keepCopy = false;
			loadStatus = NativeLibLoader.loadLibrary(unixCameraLib);
		}
		
		// loadStatus is still Undefined where no secondary library applies, so the main library is
		// tried unless the first load returned Error.
		if(loadStatus != LibLoadStatus.Error)
		{
			// guess the camera lib name
			String libName = GetLibName();

			cameraLib = new LoadRequest(libName, "CameraSource");
			String os = System.getProperty("os.name").toLowerCase();
			cameraLib.keepCopy = os.startsWith("windows");
			loadStatus =  NativeLibLoader.loadLibrary(cameraLib );
		}
		
		if(loadStatus == LibLoadStatus.Error)
		{
			System.out.println("WebCam capture not available, please contact author to compile version for your platform" );
		}
		else
		{
			NativeLibLoader.initialized = true;		
		}
	}
	
	public static String GetDefaultCameraId()
	{
		String defaultIdList = GetCamerasList();
		String res = "";
		
		Document doc = XMLTools.getDocumentFromXML(defaultIdList);
		
		if(doc!=null)
		{
			// scan the source
			NodeList rootList = doc.getDocumentElement().getChildNodes();

			// process node
			for(int i=0;i<rootList.getLength();i++)
			{
				Node temp = rootList.item(i);

				if(temp.getNodeName().compareTo("camera")==0)
				{
					// A non-numeric hardware attribute makes parseInt throw NumberFormatException,
					// which is not caught here.
					int isHardware = Integer.parseInt(XMLTools.getNamedAttributeDefault(temp, "hardware", "0"));
							
					if(isHardware!=0)
					{
						res = XMLTools.getNamedAttributeDefault(temp, "id", "");
						break;
					}
				}
			}
		}
		
		// The id of the first camera element with a nonzero hardware attribute, or "" when the XML
		// does not parse, no such camera exists, or it lacks an id.
		return	res;
	}
	
	public static String GetCamerasList()
	{
		if(unixCameraLib != null)
		{
			return CameraCaptureManager.listCameras();
		}
		
		return  CameraSource_windows.nativeGetCamerasList();
	}

	public static int StartCamera(String id, int[] params, float fps, int flags)
	{
		if(unixCameraLib != null)
		{
			return CameraCaptureManager.startCapture(id, params, fps, flags);
		}
		
		return CameraSource_windows.nativeStartCamera(id, params, fps, flags);
	}
	
	public static void StopCamera(String id)
	{
		if(unixCameraLib != null)
		{
			CameraCaptureManager.stopCapture(id);
			return;
		}
		
		CameraSource_windows.nativeStopCamera(id);
	}
	
	public static int GetCameraFrame(String id, int[] params)
	{
		if(unixCameraLib != null)
		{
			return CameraCaptureManager.getFrame(id, params);
		}
		
		return CameraSource_windows.nativeGetCameraFrame(id, params);
	}
	
	// only for windows
	public static int GetCameraFrame2(String id, int[] params, int[] timePack)
	{
		return CameraSource_windows.nativeGetCameraFrame2(id, params, timePack);
	}
	
	public static void Uninitialize()
	{
		// Nothing to release on the CameraCaptureManager path.
		if(unixCameraLib != null)	
			return;
		
		CameraSource_windows.nativeUninitialize();			
	}
	
	public static String GetLibName()
	{
		String os = System.getProperty("os.name").toLowerCase();
		String arch = System.getProperty("os.arch").toLowerCase();
		// Maps the arch by suffix: "i386" becomes x86, "x86_64" or "amd64" becomes amd64, anything
		// else yields a null name.
		arch = arch.endsWith("86") ? "x86" : arch.endsWith("64") ? "amd64" : null;
		
		String libName = null;
		
		if(arch!=null)
		{ 
			if (os.startsWith("windows"))
				libName = String.format("CameraSource_%s.dll", arch);
			else if (os.startsWith("mac"))
				libName = String.format("CameraSource_mac_x86", arch);
			else if (os.startsWith("linux"))
				libName = String.format("CameraSource_linux_%s", arch);
		}
		
		return libName;
	}
	
	public static String GetLibNameUnix()
	{
		String os = System.getProperty("os.name").toLowerCase();
		String arch = System.getProperty("os.arch").toLowerCase();
		arch = arch.endsWith("86") ? "x86" : arch.endsWith("64") ? "amd64" : null;
		
		String libName = null;
		
		if(arch!=null)
		{ 
			if (os.startsWith("mac"))
				libName = String.format("libvidcap.dylib", arch);
			else if (os.startsWith("linux"))
				libName = String.format("libvidcap_%s.so", arch);
		}
		
		return libName;
	}
}

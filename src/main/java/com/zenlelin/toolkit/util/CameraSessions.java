/*
 * Drives camera capture through the helper executable when CameraLibraryLoader takes its
 * non-Windows path. The static block fills exePath and libPath from the temp files of
 * CameraLibraryLoader's two entries, so first use of this class also initializes that loader.
 * listCameras runs the helper once, passing libPath as the last argument, and rewrites the
 * helper's colon-separated output as markup. startCamera, stopCamera and getCameraFrame look up or
 * replace the CameraStream kept for each camera id in sessions.
 */
package com.zenlelin.toolkit.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.AccessController;
import java.util.TreeMap;

/**
 * Camera capture through the external helper: listCameras runs exePath, and sessions holds one
 * CameraStream (which runs CameraCaptureManager.exePath) per camera id.
 */
class CameraSessions {
  /**
   * Keyed by camera id string. Each value is a CameraStream whose startCapture returned 0.
   */
  private static TreeMap sessions = new TreeMap();


  static String exePath = "";
  static String libPath = "";

  public static String listCameras()
  {
    String cList = null;
    try
    {
      Process cameraProcess = Runtime.getRuntime().exec(new String[] { exePath, "-e", libPath });
      InputStream in= cameraProcess.getInputStream();
      BufferedInputStream result = new BufferedInputStream(in);
      if (result !=null)
      {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] btBuffer = new byte[1024];
        int intBytesRead = 0;

        // Reads until the helper's output ends, so the call blocks until the helper closes its
        // standard output.
        while ((intBytesRead = result.read(btBuffer)) > 0)
        {
          try{
            byteArrayOutputStream.write(btBuffer,0,intBytesRead);
          }catch(Exception e1)
          {
            e1.printStackTrace();
          }
        }
        
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        try{
          String enumResult = new String(byteArray,"UTF-8");
          // Output with no ':' gives an empty list rather than null. cList stays null only when an
          // exception is caught.
          if(enumResult.indexOf(":") > -1)
          {
            // For example, "camera1:a:camera2:b" becomes
            // "<enum>camera1a</camera>camera2b</camera></enum>". A closing tag goes before each
            // later piece that contains "camera", and once more at the end.
            String[] sList = enumResult.split(":");
            StringBuilder sb = new StringBuilder();
            sb.append("<enum>");
            for(int i=0;i<sList.length;i++)
            {
              if(sList[i].indexOf("camera") > -1)
                sb.append(sList[i].toString());
              else
                sb.append(sList[i].toString());
              if(i < sList.length-1 && sList[i+1].indexOf("camera") > -1)
              sb.append("</camera>");
            }
            sb.append("</camera>");
            sb.append("</enum>");
            cList = sb.toString();
          }else
          {
            cList = "";
          }
          System.out.println("Camera List="+cList);
        }catch(Exception esp)
        {
          esp.printStackTrace();
        }
      }
    }catch(Exception er)
    {
      er.printStackTrace();
    }
    return cList;
  }
  /**
   * A running session for this id is stopped and replaced. Returns 0 only when startCapture succeeds;
   * otherwise 1, and nothing is stored.
   */
  public static int startCamera(String cameraId, int[] frame, float fps, int flags)
  {
    System.out.println("CameraID: "+cameraId);
    int result = 1;
    // Any existing session is stopped and dropped before the new one is tried, so a failed restart
    // leaves no session for the id.
    if(sessions.containsKey(cameraId))
    {
      ((CameraStream)sessions.get(cameraId)).stop();
      sessions.remove(cameraId);
    }
    if(!sessions.containsKey(cameraId))
    {
      CameraStream capture = new CameraStream();
      if(capture.startCapture(cameraId, frame, fps, flags)==0)
      {
        sessions.put(cameraId, capture);
        result = 0;
      }
    }else
    {
      System.out.println("Cannot start capture. Problem with stopping the current capture.");
      result = 1;
    }
    return result;
  }
  public static void stopCamera(String cameraId)
  {
    if(sessions.containsKey(cameraId))
    {
      ((CameraStream)sessions.get(cameraId)).stop();
      sessions.remove(cameraId);
    }else
    {
      System.out.println("Cannot stop capture. Problem with stopping the current capture.");
    }
  }
  public static int getCameraFrame(String cameraId, int[] frame)
  {
    int result = 0;
    if(sessions.containsKey(cameraId))
    {
      // The session's readFrame result is passed back unchanged.
      result = ((CameraStream)sessions.get(cameraId)).readFrame(frame);
    }else
    {
      System.out.println("Cannot get camera frame.");
    }
    return result;
  }
  static {

    exePath = getExePath();
    libPath = getLibPath();
    // tmpDir always ends with the separator before it reaches LibraryPermissionAction.
    String tmpDir;
    if(System.getProperty("java.io.tmpdir").endsWith(File.separator))
      tmpDir = System.getProperty("java.io.tmpdir");
    else
      tmpDir = System.getProperty("java.io.tmpdir")+File.separator;
    System.out.println("Exe= "+exePath+"Lib= "+libPath+"LibPath=" +tmpDir);
    AccessController.doPrivileged(new LibraryPermissionAction(tmpDir));
  }
  static public String getExePath()
  {
    // cameraLib's temp file is the executable that listCameras and CameraCapture.start2 run.
    return CameraLibraryLoader. cameraLib.tempPath;
  }
  static public String getLibPath()
  {
    // unixCameraLib is set only when CameraLibraryLoader found a mac or linux library name, which
    // is also the only case in which it routes calls here.
    return CameraLibraryLoader. unixCameraLib.tempPath;
  }

}

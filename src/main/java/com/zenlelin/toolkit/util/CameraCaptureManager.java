/*
 * Runs an external camera helper program and keeps one CameraStream per camera id in a static
 * TreeMap. listCameras runs the helper with "-e" and turns its colon-separated output into an
 * XML-like enumeration. startCapture, stopCapture and getFrame start, stop and read streams by id.
 * The static initializer sets exePath and libPath from CVHCameraSource before any method runs,
 * then runs a LibraryPermissionAction with the temp directory path. A capture must be started for
 * an id before getFrame or stopCapture can find it; otherwise they only print a message.
 */
package com.zenlelin.toolkit.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.AccessController;
import java.util.TreeMap;

class CameraCaptureManager {
    /**
     * Raw map from camera id string to its running CameraStream. There is at most one entry per
     * id, because startCapture stops and removes any existing stream before adding a new one.
     */
    static private TreeMap cameras = new TreeMap();
    /**
     * Package-visible so CameraStream can read both paths when it launches the helper for a
     * capture.
     */
    static String exePath = "";
    static String libPath = "";

    static {
        exePath = defaultExePath();
        libPath = defaultLibPath();

        String path = null;
        // Makes the temp directory path end with exactly one separator, e.g. "/tmp" becomes
        // "/tmp/" and "/tmp/" stays as it is.
        if (System.getProperty("java.io.tmpdir").endsWith(File.separator))
            path = System.getProperty("java.io.tmpdir");
        else
            path = System.getProperty("java.io.tmpdir") + File.separator;

        System.out.println("Exe= " + exePath + "Lib= " + libPath + "LibPath="
                + path);

        // doPrivileged runs the action with this class's own permissions, whatever code is further
        // up the call stack.
        AccessController.doPrivileged(new LibraryPermissionAction(path));

    }

    /**
     * Returns null if launching or reading the helper fails, and "" if its output has no colon.
     * Otherwise each colon-separated piece is cut to start at "<camera" or "<size", and pieces
     * with neither are dropped. Example: "<camera a>:<size 1>:<camera b>" becomes "<enum><camera
     * a><size 1></camera><camera b></camera></enum>".
     */
    @SuppressWarnings({ "rawtypes", "resource" })
    public static String listCameras () {
        String str = null;

        try {
            Runtime runtime = Runtime.getRuntime();
            // Runs the helper as "exePath -e libPath".
            Process process = runtime.exec(new String[] { exePath, "-e", libPath });
            InputStream in = process.getInputStream();
            BufferedInputStream bf = new BufferedInputStream(in);

            if (bf != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                byte buff[] = new byte[1024];
                int i;
                // Blocks until the helper closes its standard output, so the whole reply is
                // collected before any parsing starts.
                while ((i = bf.read(buff)) > 0) {
                    try {
                        out.write(buff, 0, i);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                byte[] bytes = out.toByteArray();
                try {
                    String test = new String(bytes, "UTF-8");
                    if (test.indexOf(":") > -1) {

                        String[] mylist = test.split(":");

                        StringBuilder myString = new StringBuilder();

                        myString.append("<enum>");
                        for (int j = 0; j < mylist.length; j++) {

                            if (mylist[j].indexOf("<camera") > -1)
                                myString
                                        .append(mylist[j].substring(mylist[j]
                                                .indexOf("<camera")).toString());
                            else if (mylist[j].indexOf("<size") > -1)

                                myString.append(mylist[j].substring(
                                        mylist[j].indexOf("<size")).toString());

                            // Closes the current camera element just before the next "<camera"
                            // piece; the last camera is closed after the loop ends.
                            if ((j < mylist.length - 1)
                                    && (mylist[j + 1].indexOf("<camera") > -1))

                                myString.append("</camera>");

                        }

                        myString.append("</camera>");
                        myString.append("</enum>");
                        str = myString.toString();

                    } else
                        str = "";
                    System.out.println("Camera List=" + str);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        } catch (Exception exce) {
            exce.printStackTrace();
        }
        return str;
    }

    /* takes camera id, {width, height}, frame rate and an option passed on to the capture process */
    public static int startCapture (String ids, int wid[], float rate, int unused) {
        // Stays 1 unless CameraStream.startCapture reports 0, so 0 from this method means success.
        int val = 1;

        System.out.println("CameraID: " + ids);

        // A capture already running for this id is stopped and dropped first, so calling this
        // again restarts the camera with the new settings.
        if (cameras.containsKey(ids)) {
            /* stop streams which are already running */
            CameraStream cs = (CameraStream) cameras.get(ids);
            cs.stop();
            cameras.remove(ids);
        }

        if (!cameras.containsKey(ids)) {
            /* create a new camera object with camera id= id */
            CameraStream stream = new CameraStream();
            if (stream.startCapture(ids, wid,
                    rate, unused) == 0) {
                // The stream is stored only on success, so a failed start leaves no entry for the
                // id.
                cameras.put(ids, stream);
                val = 0;
            }
        } else {
            System.out.println("Cannot start capture. Problem with stopping "
                    + "the current capture.");
        }
        return val;
    }

    /* Takes an ID and stops running process */
    public static void stopCapture (String id)
    {
        if (cameras.containsKey(id))
        {
            CameraStream cs = (CameraStream)cameras.get(id);
            cs.stop();
            cameras.remove(id);
        }
        else
        {
            System.out.println("Cannot stop capture. Problem with stopping " +
            "the current capture.");
        }
    }

    /**
     * Returns the stream's result: 0 when a new frame was unpacked into data, 1 when none has
     * arrived since the last call. An unknown id returns 0 without touching data.
     */
    public static int getFrame (String id, int data[]) {

        int val = 0;

        if (cameras.containsKey(id))
        {
            CameraStream cs = (CameraStream)cameras.get(id);
            val = cs.readFrame(data);
        }
        else
        {
            System.out.println("Cannot get camera frame.");
        }

        return val;

    }

    public static String defaultExePath ()
    {
        // Used by the static initializer, and by CameraStream when exePath still holds its empty
        // initial value.
        return CVHCameraSource.cameraLib.localPath;
    }

    public static String defaultLibPath ()
    {
        return CVHCameraSource.unixCameraLib.localPath;
    }

}

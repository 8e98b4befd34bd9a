/*
 * Runs one capture session with the helper program. startCapture launches the helper with "-c" and
 * the id, size, rate and option. It reads a port number from the helper's output, connects a
 * socket to localhost on that port, and starts an OutputMonitor thread and a FrameReader thread.
 * FrameReader publishes raw frames of width*height*4 bytes into latestFrame, and readFrame takes
 * each one under the object's lock and unpacks it into ints. stop clears the flags, sends "exit"
 * to the helper, closes the streams and socket, and destroys the process.
 */
package com.zenlelin.toolkit.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

class CameraStream {

    /**
     * Static, so it is shared by every CameraStream. Each startCapture replaces it with a fresh
     * buffer, and readFrame sets it to null once it has taken a frame.
     */
    static byte[] latestFrame;
    /**
     * Scratch buffer of frameSize bytes that FrameReader reads socket data into before copying it
     * into the frame being assembled.
     */
    byte[] readBuffer;
    private Process p;
    /**
     * Bytes per frame at 4 bytes per pixel, e.g. 640x480 gives 1,228,800.
     */
    int frameSize;
    private int height = 0;
    private int width = 0;
    private InputStream processOut;
    BufferedInputStream processIn;
    /**
     * Set only after the socket connects. FrameReader loops while it is true, and stop clears it.
     */
    boolean running = false;
    boolean monitoring = false;
    Socket socket;
    private int port;
    BufferedInputStream socketIn;

    /**
     * Connects to host on the port passed as me, which is also stored in the port field. An
     * IOException is rethrown unchecked, so the catch in startCapture cleans up the process.
     */
    private void connectSocket (int me, String host, int port) {

        this.port = me;
        try {
            socket = new Socket(InetAddress.getByName(host), this.port);

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private void startMonitor () {
        (new Thread(new OutputMonitor(this))).start();
    }

    /**
     * Does nothing when no process exists, including after a failed start, which sets p to null.
     * Any exception is printed and not rethrown.
     */
    public void stop () {
        try {
            if (p != null)
            {
                // The flags are cleared under the lock before the socket closes, so FrameReader
                // leaves its loop instead of retrying reads on a closed socket.
                synchronized (this) {
                    running = false;
                    monitoring = false;
                }
                OutputStream out = p.getOutputStream();
                // Asks the helper to exit through its standard input before its streams are closed
                // and the process is destroyed.
                out.write("exit".getBytes());
                out.flush();
                out.close();
                processOut.close();
                processIn.close();
                socket.close();

                System.out.println("Camera Stopped");

                p.destroy();
                }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void startFrameReader () {
        (new Thread(new FrameReader(this))).start();
    }

    /**
     * Returns 0 on success and 1 on any failure. wid must hold {width, height}, and id must parse
     * as an int, otherwise the NumberFormatException is caught and 1 is returned.
     */
    @SuppressWarnings({ "rawtypes" })
    public int startCapture (String id, int wid[], float rate,
        int unused) {
        int val = 0;
        try {
            width = wid[0];
            height = wid[1];
            float f = rate;
            int x = Integer.valueOf(id).intValue();

            frameSize = width * height * 4;
            latestFrame = new byte[frameSize];
            readBuffer = new byte[frameSize];

            // Refills exePath from defaultExePath when it still holds its empty initial value.
            if (CameraCaptureManager.exePath == "")
                CameraCaptureManager.exePath = CameraCaptureManager.defaultExePath();

            p = Runtime
                .getRuntime()
                .exec(new String[] { CameraCaptureManager.exePath, "-c", String.valueOf(x),
                    String.valueOf(width), String.valueOf(height), String.valueOf(f),
                    String.valueOf(unused), CameraCaptureManager.libPath });
            processOut = p.getInputStream();
            processIn = new BufferedInputStream(processOut);
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            // A single read of up to 1024 bytes is taken as the helper's reply. That reply must be
            // the port number as bare decimal text.
            if (processIn != null) {
                byte buff[] = new byte[1024];
                int c;
                do {
                    if ((c = processIn.read(buff)) == 0) {
                        break;
                    }
                    output.write(buff, 0, c);
                } while (c == 0);
            }

            byte[] bytes = output.toByteArray();
            output.close();
            String str = new String(bytes, "UTF-8");
            // Any non-digit text fails here, e.g. "5000\n" throws NumberFormatException, which the
            // catch below turns into a result of 1.
            int port = Integer.valueOf(str);
            System.out.println("Connecting to port:" + port);
            connectSocket(port, "localhost", 0);

            // running is set before the threads start, so FrameReader sees true on its first
            // check.
            running = true;
            startMonitor();
            monitoring = true;
            startFrameReader();
        } catch (Exception e) {
            // On failure the helper's streams are closed, the process is destroyed and p is set to
            // null, so a later stop does nothing.
            if (p != null) {
                try {
                    p.getOutputStream().close();
                    if (processOut != null)
                        processOut.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                p.destroy();
                p = null;
            }
            System.out.println("Socket Closed");
            val = 1;
        }

        return val;
    }

    /**
     * Returns 1 if no new frame has arrived since the last call. Taking latestFrame and setting it
     * to null under the lock delivers each frame at most once. data needs at least width*height
     * elements.
     */
    public int readFrame (int[] data) {
        int val = 0;
        byte b[] = new byte[frameSize];

        byte frame[];

        synchronized (this) {
            if (latestFrame == null)
                return 1;
            frame = latestFrame;
            latestFrame = null;
        }

        if (frame != null) {
            int i = 0;
            int j = 0;
            for (int k = 0; k < height; k++) {

                for (int h = 0; h < width; h++) {
                    // Packs 4 bytes into one int, little-endian with the first byte lowest, e.g.
                    // 0x10,0x20,0x30,0xFF gives 0xFF302010.
                    data[j++] = ((frame[i] & 0xFF) | (frame[i + 1] & 0xFF) << 8
                        | (frame[i + 2] & 0xFF) << 16 | (frame[i + 3] & 0xFF) << 24);
                    i += 4;
                }
            }
        } else
            val = 1;
        return val;
    }
}

/*
 * Runs on its own thread, started by CameraStream.startFrameReader. It wraps the camera's socket
 * input in a buffered stream, then loops while camera.running is true. Each pass reads bytes into
 * a local frame buffer, and every full frameSize-byte frame is published to camera.latestFrame for
 * readFrame to take. Exceptions inside the loop are printed and the loop carries on until stop
 * clears running.
 */
package com.zenlelin.toolkit.util;

import java.io.BufferedInputStream;
import java.net.SocketException;

class FrameReader implements Runnable {

    final CameraStream camera;

    FrameReader(CameraStream camera) {
        this.camera = camera;

    }

    public void run() {
        int nread = 0;
        int j = 0;
        int cnt = 0;
        // Frame being assembled; j counts the bytes it holds so far.
        byte[] frame = new byte[camera.frameSize];

        try {
            synchronized (this) {
                if (camera.running) {
                    // The input stream is created only if the capture is still running, with a
                    // buffer the size of one frame.
                    camera.socketIn = new BufferedInputStream(camera.socket.getInputStream(), camera.frameSize);
                }
            }
        } catch (SocketException se) {
            System.out.println("RecvBytes: Socket already closed");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The only exit is camera.running turning false, which is set by CameraStream.stop.
        while (true) {
            synchronized (this) {
                if (camera.running == false) {
                    break;
                }
            }
            if (camera.running) {
                try {

                    // Each read is capped at the bytes still missing from the current frame, so no
                    // read crosses a frame boundary, e.g. frameSize 16 with j at 10 reads at most
                    // 6 bytes.
                    if ((nread = camera.socketIn.read(camera.readBuffer, 0,
                            Math.min(camera.readBuffer.length, camera.frameSize - j))) > 0) {
                        for (int i = j; i < j + nread; i++) {

                            frame[i] = camera.readBuffer[i - j];
                        }

                        j += nread;
                        // A frame is complete when j reaches frameSize. frame is handed off and
                        // replaced, so a published frame is never written again.
                        if (j % camera.frameSize == 0) {
                            camera.latestFrame = frame;
                            frame = new byte[camera.frameSize];
                            j = 0;
                            cnt++;

                        }

                    }
                } catch (SocketException se) {
                    System.out.println("Socket already closed");
                } catch (ArrayIndexOutOfBoundsException e) {
                    System.out.println("Array out of bound exception occured");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * Runs on its own thread, reading the capture process's output in chunks of up to 1024 bytes until
 * camera.running is false. End of output or an unexpected message calls camera.stop, which clears
 * running, so the loop ends on its next check.
 */
package com.zenlelin.toolkit.util;

import java.io.ByteArrayOutputStream;
import java.net.SocketException;

/**
 * Watches the capture process output. Any message that lacks the marker text stops the camera.
 */
class OutputMonitor implements Runnable {

    final CameraStream camera;

    OutputMonitor(CameraStream camera) {
        this.camera = camera;
    }

    public void run() {
        int i = 0;
        while (true) {
            synchronized (this) {
                if (camera.running == false) {
                    break;
                }
            }
            try {

                if (camera.processIn != null && camera.running) {
                    byte buff[] = new byte[1024];

                    // Output is acted on only once monitoring is true, which startCapture sets
                    // after this thread starts.
                    i = camera.processIn.read(buff);
                    // -1 means the process closed its output, so the camera is stopped and the
                    // thread ends at once.
                    if (i == -1) {
                        camera.stop();
                        break;
                    }
                    if (i > 0 && camera.monitoring) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        out.write(buff, 0, i);
                        byte[] bytes = out.toByteArray();
                        String test = new String(bytes, "UTF-8");
                        System.out.println("stream message: " + test);
                        // The text is tested per read chunk, so a message split across two reads
                        // is checked in pieces.
                        if (test
                            .indexOf("DVFreeThread - CFMachPortCreateWithPort hack") == -1) {
                            camera.stop();
                        }
                    }
                }

            } catch (SocketException se) {
                // Exceptions are printed and the loop goes on; only running or end of output ends
                // it.
                System.out.println("MonitorOutputStream: Socket already closed");
            } catch (ArrayIndexOutOfBoundsException e) {
                System.out.println("Array out of bound");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}

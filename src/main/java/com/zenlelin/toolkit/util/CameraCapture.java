/*
 * Runs one external capture helper process per camera and hands its frames to callers as packed
 * ints. start2 launches the helper with the frame size, rate and zoom, reads the port the helper
 * prints, and connects a socket to it on localhost. It then starts a FrameTask thread and a
 * SocketTask thread, each given this object. readFrame takes the frame waiting in the static
 * pendingFrame buffer and unpacks it. stop tells the helper to exit, closes the streams and
 * socket, and destroys the process.
 */
package com.zenlelin.toolkit.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

class CameraCapture {
  private Process process;
  private InputStream p_out;
  /**
   * Static, so a single waiting-frame buffer is shared by every instance. readFrame sets it to
   * null once the frame is taken.
   */
  static byte[] pendingFrame;
  byte[] frData;
  BufferedInputStream sockInp;
  BufferedInputStream outInput;
  Socket clientSocket;
  boolean sockConnected;
  boolean captureFlag;
  private int height = 0;
  private int width = 0;
  /**
   * Bytes per frame at 4 bytes per pixel; a 640x480 frame gives 1,228,800.
   */
  int frLength;
  private int s_port;
  public void stop() {
    try {
      if (process != null) {
        // The flags are cleared under the same lock readFrame uses, before the helper and its
        // streams are torn down.
        synchronized(this) {
          this.captureFlag = false;
          this.sockConnected = false;
        }
        OutputStream os = process.getOutputStream();
        // The helper is sent "exit" on its standard input before the streams and socket close and
        // the process is destroyed.
        os.write("exit".getBytes());
        os.flush();
        os.close();

        p_out.close();
        outInput.close();
        clientSocket.close();
        System.out.println("Camera Stopped");
        process.destroy();
      }
    }catch(Exception e) {e.printStackTrace();}
  }
  private void connect2socket(int port, String ip, int timeout) {
    s_port = port;
    try {

      // If the connection fails, clientSocket stays null, and start2 checks for that to abort the
      // start.
      clientSocket = new Socket(InetAddress. getByName(ip), s_port);
    } catch(IOException e) {
      e.printStackTrace();
    }
  }

  private void startSocketThread() {
    SocketTask th1 = new SocketTask(this);
    Thread t = new Thread(th1);
    t.start();
  }
  private void startFrameThread() {
    FrameTask th2 = new FrameTask(this);
    Thread t = new Thread(th2);
    t.start();
  }

  public int start2(String id, int[] out, float fps, int zoom) {

    try {
      // On entry, out carries the requested width and height in its first two slots.
      this.width = out[0];
      this.height = out[1];
      float framerate = fps;
      int id_ = Integer.valueOf(id);
      int portFound = 0;
      this.frLength = this.width * this.height * 4;
      pendingFrame = new byte[this.frLength];
      this.frData = new byte[this.frLength];
      if(CameraSessions.exePath == "")
      {
        CameraSessions.exePath = CameraSessions.getExePath();
      }

      // Arguments: id, width, height, fps, zoom, library path.
      process = Runtime. getRuntime(). exec(new String[] { CameraSessions.exePath, "-c", String.valueOf(id_), String.valueOf(this.width), String.valueOf(this.height), String.valueOf(framerate), String.valueOf(zoom), CameraSessions.libPath });

      this.p_out = process.getInputStream();
      this.outInput = new BufferedInputStream(p_out);

      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      if (this.outInput != null) {
        byte[] btBuffer = new byte[1024];
        int intBytesRead = 0;

        // the helper process prints its port number; only one read is taken
        if ((intBytesRead = this.outInput. read(btBuffer)) != 0) {
          byteArrayOutputStream.write(btBuffer, 0, intBytesRead);
        }
      }

      byte byteArray[] = byteArrayOutputStream.toByteArray();
      byteArrayOutputStream.close();
      // The text read must be a bare integer. Anything else throws and falls into the cleanup
      // below.
      portFound = Integer.valueOf(new String(byteArray, "UTF-8"));

      System.out.println("Connecting to port:"+portFound);
      this.connect2socket(portFound, "localhost", 0);
      if (this.clientSocket == null) {
        throw new IOException("Could not connect to port:" + portFound);
      }
      // captureFlag is set before the frame thread starts and sockConnected before the socket
      // thread starts, so each thread finds its flag already true.
      this.captureFlag = true;

      startFrameThread();
      this.sockConnected = true;

      startSocketThread();

    } catch(Exception e2) {
      // The cleanup closes the helper's streams and destroys the process, so a failed start leaves
      // no helper running; the caller gets 1.
      if (process != null) {
        try {
          process.getOutputStream().close();
          if (p_out != null) {
            p_out.close();
          }
        } catch(IOException e3) {
          e3.printStackTrace();
        }
        process.destroy();
        process = null;
      }

      System.out.println("Socket Closed");
      return 1;
    }
    return 0;
  }

  public int readFrame(int[] out) {

    byte bufferFrame[] = new byte[frLength];
    synchronized(this) {
      if(pendingFrame == null)
        return 1;
      // Taking and clearing the shared buffer under the lock hands each frame to a single reader.
      // A second call before a new frame arrives returns 1.
      bufferFrame = pendingFrame;
      pendingFrame = null;
    }
    if(bufferFrame!=null)
    {
      int d = 0;
      int s = 0;
      for (int h = 0; h < height; h++) {
        for (int w = 0; w < width; w++) {
          // Each pixel's bytes are little-endian: 0x10, 0x20, 0x30, 0xFF become 0xFF302010.
          int i32 = ( (bufferFrame[s] & 0xFF)) |
              ( (bufferFrame[s + 1] & 0xFF) << 8) |
              ( (bufferFrame[s + 2] & 0xFF) << 16) |
              ( (bufferFrame[s + 3] & 0xFF) << 24);
          // out must hold at least width*height ints.
          out[d] = i32;
          s += 4;
          d++;
        }
      }
      return 0;
    }
    return 1;

  }
}

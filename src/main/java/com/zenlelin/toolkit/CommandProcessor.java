/*
 * Runs one worker thread that drains a first-in, first-out queue of command requests posted
 * through enqueue. It sends each request to capture threads, RTSP sessions, delay gateways, a
 * laser-pen client, the system clipboard or the stdout event recorder. Callers add an OptionEntry
 * under the requests monitor and then notify lock. The worker polls at least every 100 ms, and on
 * each pass it also samples the mouse position under that same monitor, which getMousePosition
 * reads. The maps of live objects are local to run, so only the worker thread touches them, and
 * they are keyed by the request target. After each handled request the worker notifies on the
 * request object, so a thread waiting on it can read its result; exit tears everything down and
 * returns without that notify.
 */
package com.zenlelin.toolkit;

import com.zenlelin.nativelibs.NativeLibLoader;
import com.zenlelin.toolkit.engine.LicenseManager;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.awt.BorderLayout;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JLabel;

class CommandProcessor extends Thread implements ClipboardOwner {
    /**
     * Monitor used to wake up the worker thread when a request is queued.
     */
    protected java.lang.Object lock = new Object();
    /**
     * Pending OptionEntry objects in arrival order. Guarded by its own monitor, which also guards
     * mousePosition.
     */
    protected java.util.ArrayList requests = new java.util.ArrayList();
    /**
     * Pointer location sampled by the worker on every loop pass; null before the first pass and
     * whenever MouseInfo reports no pointer.
     */
    protected Point mousePosition = null;

    final CToolkitImpl toolkit;

    CommandProcessor(final CToolkitImpl _toolkit) {
        super();
        this.toolkit = _toolkit;
    }

    /**
     * Queues a command for the worker thread and wakes it up.
     */
    public OptionEntry enqueue(final Command _command, final String _target, final String _argument) {
        final OptionEntry request = new OptionEntry(this, _command, _target, _argument);

        // Appending under the requests monitor pairs with the worker's removal of index 0 under
        // the same monitor, which keeps the queue first-in, first-out.
        synchronized (this.requests) {
            this.requests.add(request);
        }

        // notify must be called while holding lock's monitor. If the worker is not waiting at that
        // instant the signal is lost, but its 100 ms timed wait still picks the request up on the
        // next pass.
        synchronized (this.lock) {
            this.lock.notify();
        }

        return request;
    }

    /**
     * Formats the last sample as "x,y"; for example, a pointer at (640, 480) gives "640,480".
     * Reading under the requests monitor means the worker cannot replace the point halfway through
     * the read.
     */
    public String getMousePosition() {
        synchronized (this.requests) {
            if (this.mousePosition == null) {
                return null;
            } else {
                return String.format("%d,%d", this.mousePosition.x, this.mousePosition.y);
            }
        }
    }

    /**
     * Must be set before start, because run calls it right away and hands it to the loader,
     * captures, sessions and gateways.
     */
    public IVHEventHandler eventHandler = null;
    /**
     * Created lazily by updateDemoDialog and reused on later calls; disposed only on exit.
     */
    private JDialog demoDialog = null;
    private JLabel demoLabel = null;

    /**
     * Shows a banner while any RTSP session reports demo mode and hides it when none does. The
     * scan stops at the first demo session found; an empty iterator means the banner is hidden.
     */
    private void updateDemoDialog(final java.util.Iterator it) {
        boolean ShowDemo = false;
        while (it.hasNext()) { // checking if any of the stored RTSP sessions started on the Demo Mode
            final RtspSession session = (RtspSession) it.next();
            if (session.isDemoMode()) {
                ShowDemo = true;
                break;
            } // end of if
        } // end of while

        // Built once: a borderless, always-on-top red strip two thirds of the screen wide and 20
        // pixels high, centred at the top edge. For example, on a 1920-wide screen it is 1280 wide
        // and placed at x = (1920 - 1280) / 2 = 320.
        if (ShowDemo && (demoDialog == null)) {
            demoLabel = new JLabel("RTSP transmitter demo mode");
            demoLabel.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
            demoLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            demoLabel.setForeground(java.awt.Color.white);
            final java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
            final java.awt.Dimension size = new java.awt.Dimension((screenSize.width * 2) / 3, 20);
            demoDialog = new JDialog();
            demoDialog.setBounds((screenSize.width - size.width) / 2, 0, size.width, size.height);
            demoDialog.getContentPane().setLayout(new BorderLayout());
            demoDialog.getContentPane().add(demoLabel, BorderLayout.CENTER);
            demoDialog.getContentPane().setBackground(java.awt.Color.red);
            demoDialog.setUndecorated(true);
            demoDialog.setAlwaysOnTop(true);
            demoDialog.setTitle("ToolkitDemo_frame");
            demoDialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        } // end of if

        // setVisible is called only when the wanted state differs from the current one. With no
        // dialog yet and no demo session, nothing is created or shown.
        if ((demoDialog != null) && (ShowDemo != demoDialog.isVisible())) {
            demoDialog.setVisible(ShowDemo);
        } // end of if
    }

    /**
     * Worker loop: processes the queued requests until an exit request arrives.
     */
    @Override
    public void run() {

        // Write the information at the log
        toolkit.VHEvent(null, "[info]", String.format("JScrCap Version: %s", "3.5.1506.0201"));
        toolkit.VHEvent(null, "[info]", String.format("java.vm.version; vendor; name: %s; %s; %s"
            , System.getProperty("java.vm.version"), System.getProperty("java.vm.vendor"), System.getProperty("java.vm.name")));
        toolkit.VHEvent(null, "[info]", String.format("java.version; vendor: %s; %s"
            , System.getProperty("java.version"), System.getProperty("java.vendor")));
        toolkit.VHEvent(null, "[info]", String.format("java.library.path: %s", System.getProperty("java.library.path")));
        toolkit.VHEvent(null, "[info]", String.format("os.name; arch; version: %s; %s; %s"
            , System.getProperty("os.name"), System.getProperty("os.arch"), System.getProperty("os.version")));
        toolkit.VHEvent(null, "[info]", "");

        // The native library have been correctly loaded.
        this.eventHandler.VHEvent("load", "succeeded", "load succeeded");

        // Live objects keyed by request target. Because the maps are sorted, shutdown can drain
        // them through firstKey without an iterator.
        final java.util.TreeMap captures = new java.util.TreeMap();
        final java.util.TreeMap rtspChannels = new java.util.TreeMap();
        final java.util.TreeMap delayGateways = new java.util.TreeMap();

        // At most one utility-server client exists at a time; it is replaced on each connect and
        // checked after every handled request.
        LaserPenClient laserPen = null;

        final NativeLibLoader loader = new NativeLibLoader(this.eventHandler);
        while (true) {
            OptionEntry request = null;

            synchronized (this.requests) {
                // The sample is refreshed on every pass, whether or not a request is waiting, so
                // its age is bounded by one wait period plus the time taken by the last command.
                this.mousePosition = null;
                final PointerInfo pointerInfo = MouseInfo.getPointerInfo();
                if (pointerInfo != null) {
                    this.mousePosition = pointerInfo.getLocation();
                }

                // Taking index 0 and removing it serves requests in the order enqueue added them.
                if (this.requests.size() > 0) {
                    request = ((OptionEntry) this.requests.get(0));
                    this.requests.remove(request);
                }
            }

            if (request == null) {
                // there is nothing to process, so sleep to wait for requests
                try {
                    synchronized (this.lock) {
                        // The timed wait limits delay to 100 ms even when a notify was missed, and
                        // keeps the mouse sample fresh while idle.
                        this.lock.wait(100);
                    }
                } catch (final Exception e) // interrupted while waiting
                {
                    toolkit.VHEvent(null, "[info]", "exception in sleep"); // SENDEVENT
                    e.printStackTrace();
                }
                // An empty pass skips both the request notify and the laser-pen check at the
                // bottom of the loop.
                continue; // go to top of loop when woke up
            }

            if (request.command == Command.loadlibs) {
                loader.startLoad(request.target, request.argument);
            } else if (request.command == Command.license) {
                LicenseManager.getInstance().selectPolicy(request.target);
            } else if (request.command == Command.capture_list) { // get list of capture streams
                // Each stream becomes "name,state,type,source;left,top;width,height", and the
                // streams are joined with "|" in key order. For example, streams a and b give
                // "a,...|b,...". With no captures, an empty string is sent.
                String liststr = "";

                for (final Map.Entry entry : (java.util.Set<java.util.Map.Entry>) captures.entrySet()) {
                    if (!liststr.equals("")) {
                        liststr += "|";
                    }

                    liststr += (String) entry.getKey() + "," + ((CaptureThread) entry.getValue()).stats.state + "," + ((CaptureThread) entry.getValue()).stats.type + "," + ((CaptureThread) entry.getValue()).stats.source + ";";
                    liststr += ((CaptureThread) entry.getValue()).stats.left + "," + ((CaptureThread) entry.getValue()).stats.top + ";";
                    liststr += ((CaptureThread) entry.getValue()).stats.width + "," + ((CaptureThread) entry.getValue()).stats.height;
                }

                toolkit.VHEvent("stream", "list", liststr); // SENDEVENT

            } else if (request.command == Command.capture_start) {
                // Starting an existing name first stops and discards the old thread, so each name
                // maps to at most one running capture.
                CaptureThread capture = (CaptureThread) captures.remove(request.target);
                if (capture != null) {
                    toolkit.VHEvent("stream", "stop", request.target); // SENDEVENT

                    toolkit.VHEvent("thread", "stopping", String.format("trying to stop thread [%s]...", request.target)); // SENDEVENT
                    capture.stopCapture();
                    toolkit.VHEvent("thread", "stopped", String.format("trying to stop thread [%s] -> Finished", request.target)); // SENDEVENT
                    capture = null;
                } // end of if

                capture = new CaptureThread();

                // Handler, context and config are set before start, so the new thread has them
                // from its first step.
                capture.eventHandler = this.eventHandler;
                capture.captureContext = toolkit.captureContext;
                capture.config = request.argument;

                toolkit.VHEvent("stream", "start", request.target); // SENDEVENT

                capture.start();
                captures.put(request.target, capture);

            } else if (request.command == Command.capture_stop) { // stopping a capture
                // Stopping an unknown name does nothing. A known one reports its final counters as
                // "captured,encoded,sent" after the thread has stopped.
                CaptureThread capture = (CaptureThread) captures.remove(request.target);
                if (capture != null) {
                    toolkit.VHEvent("stream", "stop", request.target); // SENDEVENT
                    toolkit.VHEvent("thread", "stopping", String.format("trying to stop thread [%s]...", request.target)); // SENDEVENT
                    capture.stopCapture();
                    toolkit.VHEvent("thread", "stopped", String.format("trying to stop thread [%s] -> Finished", request.target)); // SENDEVENT
                    toolkit.VHEvent("framestats", request.target, capture.stats.framesCaptured + "," + capture.stats.framesEncoded + "," + capture.stats.framesSent);
                } // end of if

                capture = null;

            } else if (request.command == Command.capture_pause) {
                final CaptureThread capture = (CaptureThread) captures.get(request.target);
                try {
                    // Bit value 1 and bit value 2 of the argument become the two pause flags. For
                    // example, "3" sets both, "2" sets only the second, and "0" clears both. A
                    // non-numeric argument is ignored.
                    final int flags = Integer.parseInt(request.argument);
                    if (capture != null) {
                        capture.pause((flags & 1) != 0, (flags & 2) != 0);
                    } // end of if
                } catch (final Exception e) {
                }

            } else if (request.command == Command.capture_redo) {
                final CaptureThread capture = (CaptureThread) captures.get(request.target);
                try {
                    boolean cut = false;
                    boolean isDelta = false;
                    // Syntax: optional "X", then an optional sign marking a delta. "X+5" gives cut
                    // and delta 5, "-3" gives delta -3, "7" gives absolute 7. "+" is stripped; "-"
                    // stays so parseInt yields a negative value. request.argument is rewritten in
                    // place.
                    if (request.argument.startsWith("X")) {
                        cut = true;
                        request.argument = request.argument.substring(1);
                    } // end of if
                    if (request.argument.startsWith("+") || request.argument.startsWith("-")) {
                        isDelta = true;
                        if (request.argument.startsWith("+")) {
                            request.argument = request.argument.substring(1);
                        } // end of if
                    } // end of if

                    final int ms = Integer.parseInt(request.argument);
                    if (capture != null) {
                        // An unknown target still parses the argument but calls nothing; a
                        // malformed number is dropped silently.
                        capture.redo(ms, isDelta, cut);
                    } // end of if
                } catch (final Exception e) {
                }

            } else if (request.command == Command.capture_mute) {
                final CaptureThread capture = (CaptureThread) captures.get(request.target);
                boolean mute = false;
                try {
                    // A non-numeric argument leaves mute false, so it unmutes the capture.
                    mute = (Integer.parseInt(request.argument) != 0);
                } catch (final Exception e) {
                }
                if (capture != null) {
                    capture.setMute(mute);
                }

            } else if (request.command == Command.capture_updatepostprocvideo) {
                final CaptureThread capture = (CaptureThread) captures.get(request.target);
                if (capture != null) {
                    capture.updatePostProcVideo(request.argument);
                } // end of if
            } else if (request.command == Command.capture_updatepostprocaudio) {
                final CaptureThread capture = (CaptureThread) captures.get(request.target);
                if (capture != null) {
                    capture.updatePostProcAudio(request.argument);
                } // end of if

            } else if (request.command == Command.capture_setaudio) {
                final CaptureThread capture = (CaptureThread) captures.get(request.target);
                if (capture != null) {
                    // Unlike pause and mute, parsing has no catch here: the index always comes as a
                    // number. Area, remote control and key generation ignore a non-numeric argument.
                    capture.setAudio(Integer.parseInt(request.argument));
                }

            } else if (request.command == Command.capture_movearea) {
                final CaptureThread capture = (CaptureThread) captures.get(request.target);
                if (capture != null) {
                    // Four numbers "x,y,w,h" set the whole area, while two numbers "x,y" only move
                    // it. For example, "10,20" calls moveArea(10, 20). One number, or any
                    // non-numeric part, changes nothing.
                    final String[] coords = request.argument.split(",");
                    try {
                        if (coords.length >= 4) {
                            capture.setArea(Integer.parseInt(coords[0]), Integer.parseInt(coords[1]),
                                Integer.parseInt(coords[2]), Integer.parseInt(coords[3]));
                        } else if (coords.length >= 2) {
                            capture.moveArea(Integer.parseInt(coords[0]), Integer.parseInt(coords[1]));
                        } // end of if
                    } catch (final NumberFormatException e) {
                    }
                } // end of if

            } else if (request.command == Command.capture_setRemoteControl) {
                final CaptureThread capture = (CaptureThread) captures.get(request.target);
                if (capture != null) {
                    try {
                        capture.setRemoteControl(Integer.parseInt(request.argument));
                    } catch (final NumberFormatException e) {
                    }
                }
            } else if (request.command == Command.capture_GenerateKey) {
                final CaptureThread capture = (CaptureThread) captures.get(request.target);
                if (capture != null) {
                    try {
                        // The key is stored on the request itself, where a waiter can read it
                        // after the notify below. A bad argument leaves result unset.
                        request.result = capture.generateKey(Integer.parseInt(request.argument)); // return from here
                    } catch (final NumberFormatException e) {
                    }
                }
            } else if (request.command == Command.capture_SendRemoteCmd) {
                final CaptureThread capture = (CaptureThread) captures.get(request.target);
                if (capture != null) {
                    capture.sendRemoteCmd(request.argument);
                }
            } else if (request.command == Command.capture_SendRemoteCmdRealtime) {
                final CaptureThread capture = (CaptureThread) captures.get(request.target);
                if (capture != null) {
                    capture.sendRemoteCmdRealtime(request.argument, false);
                }

            } else if (request.command == Command.capture_UpdateVideoSource) {
                final CaptureThread capture = (CaptureThread) captures.get(request.target);
                if (capture != null) {
                    capture.updateVideoSource(request.argument);
                }
            } else if (request.command == Command.capture_UpdateVideoEncoderConfig) {
                final CaptureThread capture = (CaptureThread) captures.get(request.target);
                if (capture != null) {
                    capture.updateVideoEncoderConfig(request.argument);
                }
            } else if (request.command == Command.capture_insertcustommeta) {
                final CaptureThread capture = (CaptureThread) captures.get(request.target);
                if (capture != null) {
                    // "type\ndeleteFirst\ncsv", as CToolkitImpl.insert_custommeta packs it.
                    final String[] meta = request.argument.split("\n", 3);
                    capture.insertCustomMeta(meta[0], meta[1].equals("1"), meta[2]);
                }

            } else if ((request.command == Command.rtsp_add_source) || (request.command == Command.rtsp_remove_source)) {
                // Add and remove both first stop any session under the target. Add then builds a
                // fresh one, so adding again replaces the session together with its channels.
                RtspSession r = (RtspSession) rtspChannels.remove(request.target);
                if (r != null) {
                    r.stop();
                    r = null;
                } // end of if

                if (request.command == Command.rtsp_add_source) {
                    r = new RtspSession(request.target, request.argument, this.eventHandler);
                    rtspChannels.put(request.target, r);
                } // end of if
                // Recomputed after every change, because the added or removed session may be the
                // only one in demo mode.
                updateDemoDialog(rtspChannels.values().iterator());
            } // end of else-if

            else if ((request.command == Command.rtsp_add_target) || (request.command == Command.rtsp_remove_target)) {
                // Adding a channel to an unknown target creates a session with an empty source;
                // removing a channel from an unknown target does nothing.
                RtspSession r = (RtspSession) rtspChannels.get(request.target);

                if ((request.command == Command.rtsp_add_target) && (r == null)) {
                    r = new RtspSession(request.target, "", this.eventHandler);
                    rtspChannels.put(request.target, r);
                } // end of if

                if (r != null) {
                    if (request.command == Command.rtsp_add_target) {
                        r.addChannel(request.argument);
                    } else {
                        r.removeChannel(request.argument);
                    }
                } // end of if

                updateDemoDialog(rtspChannels.values().iterator());
            } // end of else-if

            else if ((request.command == Command.delaygateway_start) || (request.command == Command.delaygateway_stop)) {
                // As with captures, start and stop both tear down any gateway under this name
                // first, so a repeated start reconnects from scratch.
                DelayGateway gateway = (DelayGateway) delayGateways.remove(request.target);
                if (gateway != null) {
                    toolkit.VHEvent("delaygateway", "stopping", String.format("trying to stop [%s]...", request.target));  // SENDEVENT
                    gateway.disconnectAll();
                    toolkit.VHEvent("delaygateway", "stopped", String.format("trying to stop [%s] -> Finished", request.target));  // SENDEVENT
                    gateway = null;
                } // end of if

                if (request.command == Command.delaygateway_start) {
                    gateway = new DelayGateway();
                    gateway.eventHandler = this.eventHandler;
                    // Connected before it is stored, so the map holds the gateway only once
                    // connect has returned.
                    gateway.connect(request.argument, request.target);
                    delayGateways.put(request.target, gateway);
                } // end of if

            } // end of else-if
            else if ((request.command == Command.delaygateway_setflashver)
                || (request.command == Command.delaygateway_setswfurl)) {
                // Only an existing gateway is changed; the values are stored as plain fields on
                // the gateway.
                final DelayGateway gateway = (DelayGateway) delayGateways.get(request.target);
                if (gateway != null) {
                    if (request.command == Command.delaygateway_setflashver) {
                        gateway.flashVer = request.argument;
                    } else if (request.command == Command.delaygateway_setswfurl) {
                        gateway.swfUrl = request.argument;
                    } // end of else-if
                } // end of if
            } // end of else-if

            else if (request.command == Command.delaygateway_getframessent) {
                DelayGateway g = (DelayGateway) delayGateways.get(request.target);
                if ((g != null) && !g.gateways.isEmpty()) {
                    // Only the first output URL in key order is reported, even when the gateway
                    // has several outputs.
                    final String outputURL = (String) g.gateways.firstKey();
                    final DelayedSendThread sender = (DelayedSendThread) g.gateways.get(outputURL);
                    toolkit.VHEvent("delay gateway frames sent", request.target, Integer.toString(sender.sentFrames));  // SENDEVENT
                    g = null;
                } else {
                    // An unknown target, or a gateway with no output yet, reports "0".
                    toolkit.VHEvent("delay gateway frames sent", request.target, "0");
                } // end of else
            } // end of else-if
            else if (request.command == Command.delaygateway_stopAll) {
                DelayGateway gateway;

                // Drains every gateway in key order. Each log line carries the request target, not
                // the key of the gateway being stopped.
                while (delayGateways.size() > 0) {
                    gateway = (DelayGateway) delayGateways.remove(delayGateways.firstKey());
                    if (gateway != null) {
                        toolkit.VHEvent("delaygateway", "stopping", String.format("trying to stop [%s]...", request.target));  // SENDEVENT
                        gateway.disconnectAll();
                        toolkit.VHEvent("delaygateway", "stopped", String.format("trying to stop [%s] -> Finished", request.target));  // SENDEVENT
                        gateway = null;
                    } // end of if
                } // end of while
            } // end of else-if
            else if (request.command == Command.copyclipboard) {
                // The text comes from target, not argument. This processor registers as owner, and
                // its lostOwnership does nothing.
                final StringSelection stringSelection = new StringSelection(request.target);
                final java.awt.Toolkit xToolkit = java.awt.Toolkit.getDefaultToolkit();
                final java.awt.datatransfer.Clipboard clipboard = xToolkit.getSystemClipboard();
                clipboard.setContents(stringSelection, this);
            } // end of else-if
            else if ((request.command == Command.connectUtilServer)
                || (request.command == Command.disconnectUtilServer)) {
                // Connect and disconnect both reset any current client first; connect then opens a
                // new one using target and argument.
                if (laserPen != null) {
                    laserPen.reset();
                    laserPen = null;
                } // end of if
                if (request.command == Command.connectUtilServer) {
                    laserPen = new LaserPenClient();
                    laserPen.connect(request.target, request.argument);
                } // end of if
            } // end of else-if
            else if (request.command == Command.get_framestats) {
                final CaptureThread capture = (CaptureThread) captures.get(request.target);
                if (capture != null) {
                    toolkit.VHEvent("framestats", request.target, capture.stats.framesCaptured + "," + capture.stats.framesEncoded + "," + capture.stats.framesSent);
                } else {
                    // An unknown name reports zeros in the same "captured,encoded,sent" layout.
                    toolkit.VHEvent("framestats", request.target, "0,0,0");
                }
            } // end of else-if
            else if (request.command == Command.set_eventrecord)
            {
                // Only zero versus nonzero matters, so 1 and 5 behave alike. A nonzero level
                // starts sending System.out into an in-memory buffer and saves the old stream;
                // zero restores it and drops the buffer. Repeating the same kind of request
                // changes nothing.
                final int level = Integer.parseInt(request.target);
                // Held so the buffer and the saved stream change together.
                synchronized (this.toolkit.eventRecordLock) {
                    if ((toolkit.eventRecordBuffer == null) && (level != 0)) {
                        toolkit.eventRecordBuffer = new java.io.ByteArrayOutputStream();
                        toolkit.savedStdout = java.lang.System.out;
                        java.lang.System.setOut(new java.io.PrintStream(toolkit.eventRecordBuffer));
                    } else if ((toolkit.eventRecordBuffer != null) && (level == 0)) {
                        toolkit.eventRecordBuffer.reset();
                        toolkit.eventRecordBuffer = null;
                        java.lang.System.setOut(toolkit.savedStdout);
                        toolkit.savedStdout = null;
                    }
                } // end of synchronized
            } else if (request.command == Command.event_collect) {
                String data = "";
                if (toolkit.eventRecordBuffer != null) {
                    // The flush pushes pending output into the buffer before it is read. Newlines
                    // and carriage returns are removed and double quotes are escaped; for example,
                    // say "hi" followed by a newline becomes say \"hi\". toString does not clear
                    // the buffer, so each collect returns everything recorded so far. With
                    // recording off, no event is sent.
                    java.lang.System.out.flush();
                    data = toolkit.eventRecordBuffer.toString();
                    if ((data != null) && (data.length() > 0)) {
                        data = data.replace("\n", "").replace("\r", "").replace("\"", "\\\"");
                    } else {
                        data = "";
                    }
                    toolkit.VHEvent("recevents", data, "");
                }
                // end of else-if
            } else if (request.command == Command.exit) // stop everything and end the worker thread
            {
                // Shuts down captures, then sessions, then gateways. Each map is drained through
                // firstKey until empty, so removing entries inside the loop cannot skip any.
                while (captures.size() > 0) { // stop the capture threads
                    final String key = (String) captures.firstKey();
                    final CaptureThread capture = (CaptureThread) captures.remove(key);
                    if (capture != null) {
                        toolkit.VHEvent(null, "[info]", String.format("trying to stop thread [%s]...", key)); // SENDEVENT
                        capture.stopCapture();

                        toolkit.VHEvent(null, "[info]", String.format("trying to stop thread [%s] -> Finished", key)); // SENDEVENT
                        toolkit.VHEvent("framestats", key, capture.stats.framesCaptured + "," + capture.stats.framesEncoded + "," + capture.stats.framesSent);
                    }
                }

                while (rtspChannels.size() > 0) { // stop the sessions
                    final RtspSession r = (RtspSession) rtspChannels.remove(rtspChannels.firstKey());
                    r.stop();
                } // end of while

                while (delayGateways.size() > 0) { // stop the gateways
                    DelayGateway gateway;

                    gateway = (DelayGateway) delayGateways.remove(delayGateways.firstKey());
                    if (gateway != null) {
                        toolkit.VHEvent("delaygateway", "stopping", String.format("trying to stop [%s]...", request.target));  // SENDEVENT
                        gateway.disconnectAll();
                        toolkit.VHEvent("delaygateway", "stopped", String.format("trying to stop [%s] -> Finished", request.target));  // SENDEVENT
                        gateway = null;
                    } // end of if
                } // end of while

                // The session map is empty by now, so this hides the banner before it is disposed.
                updateDemoDialog(rtspChannels.values().iterator());

                if (laserPen != null) {
                    laserPen.reset();
                } // end of if
                laserPen = null;

                if (demoDialog != null) {
                    demoDialog.dispose();
                } // end of if
                demoDialog = null;

                // Returning here ends the thread and skips the request notify below.
                return;
            } // end of else-if

            // wake up the thread waiting for this request
            synchronized (request) {
                // Notifying needs the request's monitor. This runs for every handled command,
                // whether or not it set a result.
                request.notify();
            }

            // revive the laserpen if its thread has died
            if ((laserPen != null) && !laserPen.isAlive()) {
                laserPen.reconnect();
            } // end of if
        } // end of while
    } // end of method

    /**
     * Implements LostOwnership interface for the clipboard owner.
     */
    @Override
    public void lostOwnership(final Clipboard clip, final Transferable transferableContent) {
    }
}

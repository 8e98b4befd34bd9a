/*
 * Runs as a background thread that drains a queue of command requests filled by other threads
 * through enqueue, and hands each one to capture workers, RTSP sessions, delay gateways, a util
 * server connection, the library loader, license source selection or the system clipboard.
 * Requests are appended under the pending monitor, and the loop is woken through lock.notify or
 * polls every 100 ms. Each poll also samples the mouse pointer so that getMousePosition can report
 * it to other threads. After handling a request the loop notifies on the request object, so a
 * caller can wait on it and then read its result. Workers, sessions and gateways live in maps
 * local to run, keyed by request name, and the exit command tears all of them down and ends the
 * thread.
 */
package com.zenlelin.toolkit;

import com.zenlelin.nativelibs.LibraryLoader;
import com.zenlelin.toolkit.license.LicenseManager;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

class CommandProcessor extends Thread implements ClipboardOwner {
    /**
     * Used only as a wake-up signal; the queue itself is guarded by the pending monitor, and
     * neither enqueue nor run holds both monitors at once.
     */
    protected Object lock = new Object();
    /**
     * FIFO of CommandRequest objects; run always takes index 0, so requests are handled in the
     * order they were enqueued.
     */
    protected ArrayList pending = new ArrayList();
    /**
     * Rewritten by run on every loop iteration under the pending monitor, and read by
     * getMousePosition under the same monitor; null when MouseInfo returned no pointer info.
     */
    protected Point mousePosition = null;
    /**
     * Must be assigned before start(), because run calls it directly to report the load and hands
     * it to the loader, workers, sessions and gateways.
     */
    public IVHEventHandler eventHandler = null;
    /**
     * Created lazily by updateDemoDialog on first need and disposed only by the exit command.
     */
    private JDialog demoDialog = null;
    private JLabel demoLabel = null;

    /**
     * Receives the info and status events logged here and supplies remoteHandler to each new
     * capture worker.
     */
    final CToolkitImpl toolkit;

    CommandProcessor(CToolkitImpl _toolkit) {
        this.toolkit = _toolkit;
    }

    /**
     * The notify wakes a run loop that is idling in its 100 ms wait, so the request is picked up
     * at once instead of at the next timeout. The returned request is the object run notifies once
     * it has been handled, so a caller can synchronize on it and wait.
     */
    public CommandRequest enqueue(Command command, String name, String arg) {
        CommandRequest request = new CommandRequest(this, command, name, arg);
        synchronized(pending) {
            pending.add(request);
        }

        synchronized(lock) {
            lock.notify();
        }
        return request;
    }

    /**
     * The value is at most one poll old; for example a pointer last sampled at (640, 480) gives
     * "640,480", and null means no pointer info was available at the last sample.
     */
    public String getMousePosition() {
        synchronized(pending) {
            if(mousePosition == null)
                return null;
            else
                return String.format("%d,%d", mousePosition.x, mousePosition.y);
        }
    }

    /**
     * Scans the sessions until the first one in demo mode; with no sessions the iterator is empty,
     * show stays false and any visible banner is hidden.
     */
    private void updateDemoDialog(Iterator it) {
        boolean show = false;
        while(it.hasNext()) {
            RtspSession session = (RtspSession)it.next();
            if(session.isDemoMode()) {
                show = true;
                break;
            }
        }

        // The banner is built only once and then reused, so later calls only toggle its
        // visibility.
        if(show && demoDialog == null) {
            demoLabel = new JLabel("RTSP transmitter demo mode");
            demoLabel.setVerticalAlignment(SwingConstants.CENTER);
            demoLabel.setHorizontalAlignment(SwingConstants.CENTER);
            demoLabel.setForeground(Color.white);
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Two thirds of the screen width and 20 pixels high, centred horizontally at the top
            // edge; a 1920-pixel screen gives a 1280-pixel banner at x = (1920 - 1280) / 2 = 320.
            Dimension dialogSize = new Dimension(screenSize.width * 2 / 3, 20);
            demoDialog = new JDialog();
            demoDialog.setBounds((screenSize.width - dialogSize.width) / 2, 0, dialogSize.width, dialogSize.height);
            demoDialog.getContentPane().setLayout(new BorderLayout());
            demoDialog.getContentPane().add(demoLabel, BorderLayout.CENTER);
            demoDialog.getContentPane().setBackground(Color.red);
            // Swing allows setUndecorated only while the dialog is not displayable, which holds
            // here because it has not yet been shown.
            demoDialog.setUndecorated(true);
            demoDialog.setAlwaysOnTop(true);
            demoDialog.setTitle("ToolkitDemo_frame");
            // The user cannot close the banner; only updateDemoDialog hides it and only exit
            // disposes it.
            demoDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        }

        // setVisible is called only when the desired state differs from the current one.
        if(demoDialog != null && show != demoDialog.isVisible())
            demoDialog.setVisible(show);
    }

    @Override
    public void run() {
        // Logs the runtime and OS environment before reporting through eventHandler that loading
        // succeeded.
        toolkit.VHEvent(null, "[info]", String.format("JScrCap Version: %s", "3.1.1111.0400"));
        toolkit.VHEvent(null, "[info]", String.format("java.vm.version; vendor; name: %s; %s; %s",
          System.getProperty("java.vm.version"),
          System.getProperty("java.vm.vendor"),
          System.getProperty("java.vm.name")));
        toolkit.VHEvent(null, "[info]", String.format("java.version; vendor: %s; %s",
          System.getProperty("java.version"),
          System.getProperty("java.vendor")));
        toolkit.VHEvent(null, "[info]", String.format("java.library.path: %s", System.getProperty("java.library.path")));
        toolkit.VHEvent(null, "[info]", String.format("os.name; arch; version: %s; %s; %s",
          System.getProperty("os.name"),
          System.getProperty("os.arch"),
          System.getProperty("os.version")));
        toolkit.VHEvent(null, "[info]", "");
        eventHandler.VHEvent("load", "succeeded", "load succeeded");

        // Keyed by request name; TreeMap gives exit a sorted firstKey order for teardown.
        TreeMap workers = new TreeMap();
        TreeMap rtspSessions = new TreeMap();
        TreeMap gateways = new TreeMap();
        UtilServerConnection utilServer = null;
        LibraryLoader loader = new LibraryLoader(eventHandler);
        CaptureWorker worker;
        RtmpConnection gateway;
        RtspSession session;
        while(true) {
            CommandRequest request = null;
            // Sampling the mouse and dequeuing share one critical section, so the position is
            // refreshed once for every request or idle poll.
            synchronized(pending) {
                // check mouse location
                mousePosition = null;
                PointerInfo pointerInfo = MouseInfo.getPointerInfo();
                if(pointerInfo != null) {
                    mousePosition = pointerInfo.getLocation();
                }


                // Only one request is taken per iteration; the rest wait for following passes of
                // the loop.
                if(pending.size() > 0) {
                    request = (CommandRequest)pending.get(0);
                    pending.remove(request);
                }
            }

            // The 100 ms timeout keeps the mouse position fresh even when no commands arrive;
            // enqueue's notify cuts the wait short.
            if(request == null) {
                try {
                    synchronized(lock) {
                        lock.wait(100);
                    }
                } catch(Exception ex) {
                    toolkit.VHEvent(null, "[info]", "exception in sleep");
                    ex.printStackTrace();
                }
                continue;
            }

            if(request.command == Command.loadlibs) {
                loader.startLoading(request.name, request.arg);
            } else if(request.command == Command.license) {
                LicenseManager.getInstance().selectSource(request.name);
            } else if(request.command == Command.capture_start) {
                // Starting a name that is already running first stops the old worker, so
                // capture_start acts as a replace.
                worker = (CaptureWorker)workers.remove(request.name);
                if(worker != null) {
                    toolkit.VHEvent("thread", "stopping", String.format("trying to stop thread [%s]...", request.name));
                    worker.stopCapture();
                    toolkit.VHEvent("thread", "stopped", String.format("trying to stop thread [%s] -> Finished", request.name));
                    worker = null;
                }
                worker = new CaptureWorker();
                worker.eventHandler = eventHandler;
                worker.remoteHandler = toolkit.remoteHandler;
                // The options string is passed to the worker as given, without parsing here.
                worker.options = request.arg;
                worker.start();
                workers.put(request.name, worker);
            } else if(request.command == Command.capture_stop) {
                worker = (CaptureWorker)workers.remove(request.name);
                if(worker != null) {
                    toolkit.VHEvent("thread", "stopping", String.format("trying to stop thread [%s]...", request.name));
                    worker.stopCapture();
                    toolkit.VHEvent("thread", "stopped", String.format("trying to stop thread [%s] -> Finished", request.name));
                    worker = null;
                }
            } else if(request.command == Command.capture_pause) {
                worker = (CaptureWorker)workers.get(request.name);
                // Bit 0 and bit 1 of the number become the two pause flags: "3" passes (true,
                // true), "2" passes (false, true). Unparsable text leaves the worker untouched.
                int flags = 0;
                try {
                    flags = Integer.parseInt(request.arg);
                    if(worker != null) {
                        worker.pause((flags & 1) != 0, (flags & 2) != 0);
                    }
                } catch(Exception e) {
                }
            } else if(request.command == Command.capture_redo) {
                worker = (CaptureWorker)workers.get(request.name);
                boolean now = false;
                boolean relative = false;
                int value = 0;
                // The "X" test and the sign test are separate ifs, so both can apply: "X+5" gives
                // now, relative and 5, "-3" gives relative and -3 because the minus stays for
                // parseInt, and "10" gives an absolute 10. Any parse failure skips the call.
                try {
                    // "X" prefix applies immediately, a leading sign makes the value relative
                    if(request.arg.startsWith("X")) {
                        now = true;
                        request.arg = request.arg.substring(1);
                    } if(request.arg.startsWith("+") || request.arg.startsWith("-")) {
                        relative = true;
                        if(request.arg.startsWith("+"))
                            request.arg = request.arg.substring(1);
                    }
                    value = Integer.parseInt(request.arg);
                    if(worker != null) {
                        worker.redo(value, relative, now);
                    }
                } catch(Exception e) {
                }
            } else if(request.command == Command.capture_mute) {
                worker = (CaptureWorker)workers.get(request.name);
                // An unparsable argument leaves b false, so mute(false) is still called; "abc",
                // for example, unmutes.
                boolean b = false;
                try {
                    b = Integer.parseInt(request.arg) != 0;
                } catch(Exception e) {
                }
                if(worker != null) {
                    worker.mute(b);
                }
            } else if(request.command == Command.capture_updatepostprocvideo) {
                worker = (CaptureWorker)workers.get(request.name);
                if(worker != null) {
                    worker.updatePostprocVideo(request.arg);
                }
            } else if(request.command == Command.capture_updatepostprocaudio) {
                worker = (CaptureWorker)workers.get(request.name);
                if(worker != null) {
                    worker.updatePostprocAudio(request.arg);
                }
            } else if(request.command == Command.capture_setaudio) {
                worker = (CaptureWorker)workers.get(request.name);
                if(worker != null) {
                    worker.setAudio(Integer.parseInt(request.arg));
                }
            } else if(request.command == Command.capture_movearea) {
                worker = (CaptureWorker)workers.get(request.name);
                if(worker != null) {
                    // Four or more values use the four-argument moveArea; two or three use the
                    // two-argument form, so "10,20,30" calls moveArea(10, 20); fewer than two do
                    // nothing.
                    String[] args = request.arg.split(",");
                    try {
                        if(args.length >= 4) {
                            worker.moveArea(Integer.parseInt(args[0]),
                              Integer.parseInt(args[1]),
                              Integer.parseInt(args[2]),
                              Integer.parseInt(args[3]));
                        } else if(args.length >= 2) {
                            worker.moveArea(Integer.parseInt(args[0]),
                              Integer.parseInt(args[1]));
                        }
                    } catch(NumberFormatException e) {
                    }
                }
            } else if(request.command == Command.capture_setRemoteControl) {
                worker = (CaptureWorker)workers.get(request.name);
                if(worker != null) {
                    try {
                        worker.setRemoteControl(Integer.parseInt(request.arg));
                    } catch(NumberFormatException e) {
                    }
                }
            } else if(request.command == Command.capture_GenerateKey) {
                worker = (CaptureWorker)workers.get(request.name);
                if(worker != null) {
                    try {
                        // The result is stored on the request for the waiting caller; if the
                        // worker is missing or parsing fails, result keeps its previous value.
                        request.result = worker.generateKey(Integer.parseInt(request.arg));
                    } catch(NumberFormatException e) {
                    }
                }
            } else if(request.command == Command.capture_SendRemoteCmd) {
                worker = (CaptureWorker)workers.get(request.name);
                if(worker != null) {
                    worker.sendRemoteCmd(request.arg);
                }
            } else if(request.command == Command.rtsp_add_source || request.command == Command.rtsp_remove_source) {
                // Any session under this name is stopped first, so adding a source replaces it and
                // removing one just drops it; the banner is then recomputed from the remaining
                // sessions.
                session = (RtspSession)rtspSessions.remove(request.name);
                if(session != null) {
                    session.stop();
                    session = null;
                }
                if(request.command == Command.rtsp_add_source) {
                    session = new RtspSession(request.name, request.arg, eventHandler);
                    rtspSessions.put(request.name, session);
                }
                updateDemoDialog(rtspSessions.values().iterator());
            } else if(request.command == Command.rtsp_add_target || request.command == Command.rtsp_remove_target) {
                session = (RtspSession)rtspSessions.get(request.name);
                // Adding a target to an unknown name creates a session with an empty source
                // string, so targets can be registered before their source.
                if(request.command == Command.rtsp_add_target && session == null) {
                    session = new RtspSession(request.name, "", eventHandler);
                    rtspSessions.put(request.name, session);
                }
                if(session != null) {
                    if(request.command == Command.rtsp_add_target) {
                        session.addTarget(request.arg);
                    } else {
                        session.removeTarget(request.arg);
                    }
                }
                updateDemoDialog(rtspSessions.values().iterator());
            } else if(request.command == Command.delaygateway_start || request.command == Command.delaygateway_stop) {
                // Same replace pattern as capture_start: an existing gateway under the name is
                // disconnected before a new one connects.
                gateway = (RtmpConnection)gateways.remove(request.name);
                if(gateway != null) {
                    toolkit.VHEvent("delaygateway", "stopping", String.format("trying to stop [%s]...", request.name));
                    gateway.disconnect();
                    toolkit.VHEvent("delaygateway", "stopped", String.format("trying to stop [%s] -> Finished", request.name));
                    gateway = null;
                }
                if(request.command == Command.delaygateway_start) {
                    gateway = new RtmpConnection();
                    gateway.eventHandler = eventHandler;
                    gateway.connect2(request.arg);
                    gateways.put(request.name, gateway);
                }
            } else if(request.command == Command.copyclipboard) {
                // The text copied is request.name; the arg is not used. Passing this as owner
                // routes ownership loss to the empty lostOwnership.
                StringSelection stringSelection = new StringSelection(request.name);
                Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
                clpbrd.setContents(stringSelection, this);
            } else if(request.command == Command.connectUtilServer || request.command == Command.disconnectUtilServer) {
                // Only one util server connection exists; each connect or disconnect closes the
                // current one first.
                if(utilServer != null) {
                    utilServer.shutdown();
                    utilServer = null;
                }
                if(request.command == Command.connectUtilServer) {
                    utilServer = new UtilServerConnection();
                    utilServer.connect(request.name, request.arg);
                }
            } else if(request.command == Command.exit) {
                // Teardown runs in a fixed order: workers, RTSP sessions, gateways, then the
                // banner, the util server and the dialog.
                while(workers.size() > 0) {
                    String key = (String)workers.firstKey();
                    worker = (CaptureWorker)workers.remove(key);
                    if(worker != null) {
                        toolkit.VHEvent(null, "[info]", String.format("trying to stop thread [%s]...", key));
                        worker.stopCapture();
                        toolkit.VHEvent(null, "[info]", String.format("trying to stop thread [%s] -> Finished", key));
                        worker = null;
                    }
                }
                while(rtspSessions.size() > 0) {
                    // No null check is needed here because only non-null sessions are ever put
                    // into this map.
                    session = (RtspSession)rtspSessions.remove(rtspSessions.firstKey());
                    session.stop();
                    session = null;
                }
                while(gateways.size() > 0) {
                    String key = (String)gateways.firstKey();
                    gateway = (RtmpConnection)gateways.remove(key);
                    if(gateway != null) {
                        toolkit.VHEvent("delaygateway", "stopping", String.format("trying to stop [%s]...", key));
                        gateway.disconnect();
                        toolkit.VHEvent("delaygateway", "stopped", String.format("trying to stop [%s] -> Finished", key));
                        gateway = null;
                    }
                }
                // The session map is now empty, so this hides the banner before it is disposed.
                updateDemoDialog(rtspSessions.values().iterator());
                if(utilServer != null) {
                    utilServer.shutdown();
                }
                utilServer = null;
                if(demoDialog != null) {
                    demoDialog.dispose();
                }
                demoDialog = null;
                // The exit request is notified here because break skips the common notify below.
                synchronized(request) {
                    request.notify();
                }
                break;
            }

            // Wakes any thread waiting on this request once its command has been handled.
            synchronized(request) {
                request.notify();
            }

            // Checked only after a handled request, since idle passes continue before reaching it;
            // a util server whose thread has died is restarted.
            if(utilServer != null && !utilServer.isAlive()) {
                utilServer.restart();
            }
        }
    }

    /**
     * Required by ClipboardOwner; losing the clipboard needs no action here.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }
}

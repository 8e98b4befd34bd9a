package com.zenlelin.toolkit;

import com.zenlelin.nativelibs.NativeLibLoader;
import com.zenlelin.toolkit.permission.PermissionManager;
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
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Single worker thread that runs queued commands in FIFO order. All sources, targets, delay
 * gateways and the util server connection live in run()'s locals and are touched only from this
 * thread. After handling each entry, run() notifies that entry's monitor, so a caller can wait on
 * the entry to learn it has finished.
 */
class CommandThread extends Thread implements ClipboardOwner {
	/**
	 * Used only to wake run(); the queue itself is guarded by synchronizing on commands.
	 */
	protected Object lock = new Object();
	protected ArrayList commands = new ArrayList();
	/**
	 * Replaced on every loop pass under the commands monitor; null when pointer info is
	 * unavailable.
	 */
	protected Point mouseLocation = null;
	
	public IVHEventHandler eventHandler = null;
	
	final CToolkitImpl towner;
	
	CommandThread(CToolkitImpl inst) {
		towner = inst;
	}
	
	/**
	 * Appends to the queue tail and wakes run(), so it does not wait out its 100 ms poll. The
	 * entry is returned so the caller can read results, such as label, once it is processed.
	 */
	public OptionEntry enqueue(CommandType kind, String key, String svalue) {
		OptionEntry m = new OptionEntry(this, kind, key, svalue);
		
		synchronized(commands) {
			commands.add(m);
		}
		
		synchronized(lock) {
			lock.notify();
		}
		
		return m;
	}
	
	public String getMouseLocationText() {
		// Reads under the same monitor run() uses to replace the point, so x and y come from one
		// sample. A point at (640,360) gives "640,360".
		synchronized(commands) {
			if (mouseLocation == null) {
				return null;
			}
			
			return String.format("%d,%d", mouseLocation.x, mouseLocation.y);
		}
	}
	
	private JDialog dlg = null;
	private JLabel lbl = null;
	
	/**
	 * Shows the banner while any RTSP target reports demo mode, and hides it otherwise. The dialog
	 * is built on first need and afterwards only toggled; setVisible is called only when the state
	 * changes.
	 */
	private void updateDemoDialog(Iterator i_rt) {
		boolean bDemoMode = false;
		
		// loop through all targets
		while(i_rt.hasNext()) {
			RtspTarget rt = (RtspTarget) i_rt.next();
			if (rt.isDemoMode()) {
				bDemoMode = true;
				break;
			}
		}
		
		if (bDemoMode && dlg == null) {
			lbl = new JLabel("RTSP transmitter demo mode");
			lbl.setVerticalAlignment(SwingConstants.CENTER);
			lbl.setHorizontalAlignment(SwingConstants.CENTER);
			lbl.setForeground(Color.white);
			
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			// The banner is two thirds of the screen wide and 20 px high, centered at the top. On
			// a 1920 px screen that is 1280 px wide at x = 320.
			Dimension size = new Dimension(2 * screen.width / 3, 20);
			
			dlg = new JDialog();
			dlg.setBounds((screen.width - size.width) / 2, 0, size.width, size.height);
			dlg.getContentPane().setLayout(new BorderLayout());
			dlg.getContentPane().add(lbl, BorderLayout.CENTER);
			dlg.getContentPane().setBackground(Color.red);
			dlg.setUndecorated(true);
			dlg.setAlwaysOnTop(true);
			dlg.setTitle("ToolkitDemo_frame");
			// Close requests are ignored so the banner stays up while demo mode holds.
			dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		}
		
		if (dlg != null && bDemoMode != dlg.isVisible()) {
			dlg.setVisible(bDemoMode);
		}
	}
	
	/**
	 * Logs environment info and reports load success, then loops: take one command, dispatch it by
	 * kind, notify the entry, check the util server. Only the exit command ends the loop.
	 */
	public void run() {
		towner.VHEvent(null, "[info]", String.format("JScrCap Version: %s", "3.5.1402.0501"));
		towner.VHEvent(null, "[info]", String.format("java.vm.version; vendor; name: %s; %s; %s", 
				System.getProperty("java.vm.version"),
				System.getProperty("java.vm.vendor"),
				System.getProperty("java.vm.name")));
		towner.VHEvent(null, "[info]", String.format("java.version; vendor: %s; %s", 
				System.getProperty("java.version"),
				System.getProperty("java.vendor")));
		towner.VHEvent(null, "[info]", String.format("java.library.path: %s", System.getProperty("java.library.path")));
		towner.VHEvent(null, "[info]", String.format("os.name; arch; version: %s; %s; %s", 
				System.getProperty("os.name"),
				System.getProperty("os.arch"),
				System.getProperty("os.version")));
		towner.VHEvent(null, "[info]", "");
		// eventHandler must be set before start(), since it is used here without a check.
		eventHandler.VHEvent("load", "succeeded", "load succeeded");

		TreeMap sources = new TreeMap();
		TreeMap targets = new TreeMap();
		TreeMap delays = new TreeMap();
		CaptureStream stream = null;
		RtspTarget target = null;
		DelayGateway delay = null;
		OptionEntry m;
		
		UtilServerConnection userv = null;
		
		NativeLibLoader npr = new NativeLibLoader(eventHandler);
		
		for(;;) {
			m = null;
			synchronized(commands) {
				mouseLocation = null;
				// The pointer is sampled on every pass, idle ones included, so
				// getMouseLocationText is at most about 100 ms stale.
				PointerInfo pi = MouseInfo.getPointerInfo();
				if (pi != null) {
					mouseLocation = pi.getLocation();
				}
				
				if (commands.size() > 0) {
					m = (OptionEntry) commands.get(0);
					commands.remove(m);
				}
			}
			
			if (m == null) {
				try {
					synchronized(lock) {
						// Timed wait so the pointer sample keeps refreshing when no commands
						// arrive; the notify in enqueue cuts it short.
						lock.wait(100);
					}
					continue;
				} catch (Exception e) {
					towner.VHEvent(null, "[info]", "exception in sleep");
					e.printStackTrace();
				}
				
				continue;
			}

			if (m.kind == CommandType.loadlibs) {
				npr.load(m.key, m.value);
			} else if (m.kind == CommandType.license) {
				PermissionManager.getInstance().selectPolicy(m.key);
			} else if (m.kind == CommandType.capture_list) {
				String scr = "";
				
				// Each source becomes
				// key,sourceType,sourceName,codec;width,height;frameRate,bitRate. Entries are
				// joined by "|" in key order, because sources is a TreeMap. With no sources the
				// result is an empty string. A 1280x720 source at 30 fps contains ";1280,720;30,".
				for(Iterator i_s = sources.entrySet().iterator(); i_s.hasNext();) {
					Map.Entry entry = (Map.Entry) i_s.next();
					
					if (!scr.equals("")) { scr += "|"; }
					scr += entry.getKey();
					scr += ",";
					scr += ((CaptureStream) entry.getValue()).info.sourceType;
					scr += ",";
					scr += ((CaptureStream) entry.getValue()).info.sourceName;
					scr += ",";
					scr += ((CaptureStream) entry.getValue()).info.codec;
					scr += ";";
					scr += ((CaptureStream) entry.getValue()).info.width;
					scr += ",";
					scr += ((CaptureStream) entry.getValue()).info.height;
					scr += ";";
					scr += ((CaptureStream) entry.getValue()).info.frameRate;
					scr += ",";
					scr += ((CaptureStream) entry.getValue()).info.bitRate;
				}
				towner.VHEvent("stream", "list", scr);
			} else if (m.kind == CommandType.capture_start) {
				// Starting an existing key first stops and replaces the old stream, so at most one
				// stream runs per key.
				stream = (CaptureStream) sources.remove(m.key);
				if (stream != null) {
					towner.VHEvent("stream", "stop", m.key);
					
					towner.VHEvent("thread", "stopping", String.format("trying to stop thread [%s]...", m.key));
					stream.stopCapture();
					towner.VHEvent("thread", "stopped", String.format("trying to stop thread [%s] -> Finished", m.key));
				}
				stream = null;
				
				stream = new CaptureStream();
				stream.eventHandler = eventHandler;
				stream.context = towner.context;
				stream.config = m.value;
				
				towner.VHEvent("stream", "start", m.key);
				stream.start();
				
				sources.put(m.key, stream);
			} else if (m.kind == CommandType.capture_stop) {
				stream = (CaptureStream) sources.remove(m.key);
				if (stream != null) {
					towner.VHEvent("stream", "stop", m.key);
					
					towner.VHEvent("thread", "stopping", String.format("trying to stop thread [%s]...", m.key));
					stream.stopCapture();
					towner.VHEvent("thread", "stopped", String.format("trying to stop thread [%s] -> Finished", m.key));
					
					// Final counters are sent as captured,sent,dropped after the capture has
					// stopped.
					towner.VHEvent("framestats", m.key, 
							String.valueOf(stream.info.framesCaptured) + "," + stream.info.framesSent + "," + stream.info.framesDropped);
				}
				stream = null;
			} else if (m.kind == CommandType.capture_pause) {
				stream = (CaptureStream) sources.get(m.key);
				int mask = 0;
				try {
					// Bit 0 and bit 1 of the mask become the two setPaused flags. "3" sets both,
					// "2" sets only the second; unparsable values are ignored.
					mask = Integer.parseInt(m.value);
					if (stream != null) {
						stream.setPaused((mask & 1) != 0, (mask & 2) != 0);
					}
				} catch (Exception e) {
				}
			} else if (m.kind == CommandType.capture_redo) {
				stream = (CaptureStream) sources.get(m.key);
				boolean codecchg = false;
				boolean swchg = false;
				int step = 0;
				try {
					// An optional leading "X" sets codecchg, then an optional sign sets swchg. A
					// "-" is kept, so step is negative. "X-2" gives step -2 with both flags set;
					// "+3" gives step 3 with only swchg. m.value is rewritten in place.
					if (m.value.startsWith("X")) { codecchg = true; m.value = m.value.substring(1); }
					if (m.value.startsWith("+") || m.value.startsWith("-")) { swchg = true; if (m.value.startsWith("+")) { m.value = m.value.substring(1); } }
					
					step = Integer.parseInt(m.value);
					if (stream != null) {
						stream.redo(step, swchg, codecchg);
					}
				} catch (Exception e) {
				}
			} else if (m.kind == CommandType.capture_mute) {
				stream = (CaptureStream) sources.get(m.key);
				boolean mute = false;
				try {
					// Any nonzero integer mutes; an unparsable value leaves mute false, so the
					// stream is unmuted.
					mute = (Integer.parseInt(m.value)) != 0;
				} catch (Exception e) {
				}
				if (stream != null) {
					stream.setMuted(mute);
				}
			} else if (m.kind == CommandType.capture_setaudio) {
				stream = (CaptureStream) sources.get(m.key);
				if (stream != null) {
					stream.setAudio(Integer.parseInt(m.value));
				}
			} else if (m.kind == CommandType.capture_updatepostprocvideo) {
				stream = (CaptureStream) sources.get(m.key);
				if (stream != null) {
					stream.updatePostProcVideo(m.value);
				}
			} else if (m.kind == CommandType.capture_updatepostprocaudio) {
				stream = (CaptureStream) sources.get(m.key);
				if (stream != null) {
					stream.updatePostProcAudio(m.value);
				}
			} else if (m.kind == CommandType.capture_movearea) {
				stream = (CaptureStream) sources.get(m.key);
				if (stream != null) {
					// Four or more fields call moveArea with the first four values. Two or three
					// fields call moveTo with the first two. Fewer than two do nothing.
					String[] param = m.value.split(",");
					try {
						if (param.length >= 4) {
							stream.moveArea(Integer.parseInt(param[0]), 
								Integer.parseInt(param[1]), 
								Integer.parseInt(param[2]), 
								Integer.parseInt(param[3]));
						} else if (param.length >= 2) {
							stream.moveTo(Integer.parseInt(param[0]), 
									Integer.parseInt(param[1]));
						}
					} catch (NumberFormatException e) {
					}
				}
			} else if (m.kind == CommandType.capture_setRemoteControl) {
				stream = (CaptureStream) sources.get(m.key);
				if (stream != null) {
					try {
						stream.setRemoteControl(Integer.parseInt(m.value));
					} catch (NumberFormatException e) {
					}
				}
			} else if (m.kind == CommandType.capture_GenerateKey) {
				stream = (CaptureStream) sources.get(m.key);
				if (stream != null) {
					// The result goes back to the caller through the entry's label.
					try {
						m.label = stream.generateKey(Integer.parseInt(m.value));
					} catch (NumberFormatException e) {
					}
				}
			} else if (m.kind == CommandType.capture_SendRemoteCmd) {
				stream = (CaptureStream) sources.get(m.key);
				if (stream != null) {
					stream.sendRemoteCmd(m.value);
				}
			} else if (m.kind == CommandType.capture_SendRemoteCmdRealtime) {
				stream = (CaptureStream) sources.get(m.key);
				if (stream != null) {
					stream.sendRemoteCmdRealtime(m.value, false);
				}
			} else if (m.kind == CommandType.capture_UpdateVideoSource) {
				stream = (CaptureStream) sources.get(m.key);
				if (stream != null) {
					stream.updateVideoSource(m.value);
				}
			} else if (m.kind == CommandType.capture_UpdateVideoEncoderConfig) {
				stream = (CaptureStream) sources.get(m.key);
				if (stream != null) {
					stream.updateVideoEncoderConfig(m.value);
				}
			} else if (m.kind == CommandType.rtsp_remove_source || m.kind == CommandType.rtsp_add_source) {
				// Both add and remove first close any target under this key, so an add replaces it
				// with a fresh target for the new source.
				target = (RtspTarget) targets.remove(m.key);
				if (target != null) {
					target.close();
				}
				target = null;
				
				if (m.kind == CommandType.rtsp_add_source) {
					target = new RtspTarget(m.key, m.value, eventHandler);
					targets.put(m.key, target);
				}
				
				target = null;
				
				updateDemoDialog(targets.values().iterator());
			} else if (m.kind == CommandType.rtsp_remove_target || m.kind == CommandType.rtsp_add_target) {
				target = (RtspTarget) targets.get(m.key);
				
				// Adding to an unknown key creates a target with an empty source; removing from an
				// unknown key does nothing.
				if (m.kind == CommandType.rtsp_add_target && target == null) {
					target = new RtspTarget(m.key, "", eventHandler);
					targets.put(m.key, target);
				}
				
				if (target != null) {
					if (m.kind == CommandType.rtsp_add_target) {
						target.addTarget(m.value);
					} else {
						target.removeTarget(m.value);
					}
				}
				
				target = null;
				
				updateDemoDialog(targets.values().iterator());
			} else if (m.kind == CommandType.delaygateway_stop || m.kind == CommandType.delaygateway_start) {
				// As with RTSP sources, a start replaces any gateway already running under the
				// same key.
				delay = (DelayGateway) delays.remove(m.key);
				if (delay != null) {
					towner.VHEvent("delaygateway", "stopping", String.format("trying to stop [%s]...", m.key));
					delay.close();
					towner.VHEvent("delaygateway", "stopped", String.format("trying to stop [%s] -> Finished", m.key));
				}
				delay = null;
				
				if (m.kind == CommandType.delaygateway_start) {
					delay = new DelayGateway();
					delay.eventHandler = eventHandler;
					delay.open(m.value, m.key);
					delays.put(m.key, delay);
				}
				
				delay = null;
			} else if (m.kind == CommandType.delaygateway_setflashver || m.kind == CommandType.delaygateway_setswfurl) {
				delay = (DelayGateway) delays.get(m.key);
				if (delay != null) {
					if (m.kind == CommandType.delaygateway_setflashver) {
						delay.flashVersion = m.value;
					} else if (m.kind == CommandType.delaygateway_setswfurl) {
						delay.swfUrl = m.value;
					}
				}
				delay = null;
			}else if (m.kind == CommandType.delaygateway_getframessent) {
				delay = (DelayGateway) delays.get(m.key);
				if (delay != null) {
					// Reports the sent count of the output with the lowest key; an unknown gateway
					// reports "0".
					Object obj = delay.outputs.firstKey();
					DelayFrameEntry frame = (DelayFrameEntry) delay.outputs.get(obj);
					towner.VHEvent("delay gateway frames sent", m.key, Integer.toString(frame.framesSent));
				} else {
					towner.VHEvent("delay gateway frames sent", m.key, "0");
				}
			} else if (m.kind == CommandType.delaygateway_stopAll) {
				// stop all delay gateways
				while (delays.size() > 0) {
					delay = (DelayGateway) delays.remove(delays.firstKey());
					if (delay != null) {
						towner.VHEvent("delaygateway", "stopping", String.format("trying to stop [%s]...", m.key));
						delay.close();
						towner.VHEvent("delaygateway", "stopped", String.format("trying to stop [%s] -> Finished", m.key));
					}
					delay = null;
				}			
			} else if (m.kind == CommandType.copyclipboard) {
				StringSelection selection = new StringSelection(m.key);
				// Registers this thread as the clipboard owner.
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, this);
			} else if (m.kind == CommandType.disconnectUtilServer || m.kind == CommandType.connectUtilServer) {
				// At most one util server connection exists; a connect always drops the previous
				// one first.
				if (userv != null) {
					userv.disconnect();
					userv = null;
				}
				
				if (m.kind == CommandType.connectUtilServer) {
					userv = new UtilServerConnection();
					userv.connect(m.key, m.value);
				}
			} else if (m.kind == CommandType.get_framestats) {
				stream = (CaptureStream) sources.get(m.key);
				if (stream != null) {
					towner.VHEvent("framestats", m.key, 
							String.valueOf(stream.info.framesCaptured) + "," + stream.info.framesSent + "," + stream.info.framesDropped);
				} else {
					// An unknown key reports zero counters in the same captured,sent,dropped
					// format.
					towner.VHEvent("framestats", m.key, "0,0,0");
				}
			} else if (m.kind == CommandType.exit) {
				// Shutdown order: capture streams, RTSP targets, delay gateways, banner, util
				// server, dialog.
				while (sources.size() > 0) {
					Object key = sources.firstKey();
					stream = (CaptureStream) sources.remove(key);
					if (stream != null) {
						towner.VHEvent(null, "[info]", String.format("trying to stop thread [%s]...", key));
						stream.stopCapture();
						towner.VHEvent(null, "[info]", String.format("trying to stop thread [%s] -> Finished", key));
						
						towner.VHEvent("framestats", key.toString(), 
								String.valueOf(stream.info.framesCaptured) + "," + stream.info.framesSent + "," + stream.info.framesDropped);
					}
					stream = null;
				}
				
				// delete all targets
				while (targets.size() > 0) {
					target = (RtspTarget) targets.remove(targets.firstKey());
					target.close();
				}
				
				// stop all delay gateways
				while (delays.size() > 0) {
					delay = (DelayGateway) delays.remove(delays.firstKey());
					if (delay != null) {
						towner.VHEvent("delaygateway", "stopping", String.format("trying to stop [%s]...", m.key));
						delay.close();
						towner.VHEvent("delaygateway", "stopped", String.format("trying to stop [%s] -> Finished", m.key));
					}
					delay = null;
				}
				
				// targets is empty at this point, so this hides the banner if it is showing.
				updateDemoDialog(targets.values().iterator());

				if (userv != null) {
					userv.disconnect();
				}
				userv = null;
				
				if (dlg != null) {
					dlg.dispose();
				}
				dlg = null;
				synchronized(m) {
					m.notify();
				}
				// Leaves the loop; no further entries are taken.
				break;
			}
			
			// Wakes any thread waiting on this entry for completion.
			synchronized(m) {
				m.notify();
			}
			
			// check if server is functional
			if (userv != null && !userv.isAlive()) {
				userv.reconnect();
			}
		}
	}

	/**
	 * Required by ClipboardOwner; there is nothing to release when another owner takes the
	 * clipboard.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}
}

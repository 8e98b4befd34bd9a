/*
 * Connects to an RTMP server, subscribes to a shared object named "utils_" plus the utils name,
 * and draws a small square pen marker on screen wherever that object's laserpen entry points.
 * connect turns the URL query into typed arguments, which sendInvoke appends to each invoke it
 * sends. handleInboundPacket opens the shared object, with this as listener, only once a _result
 * matches pendingTransactionId. onResponse then moves and recolours an always-on-top undecorated
 * dialog, and two Swing timers feeding actionPerformed make it blink and collapse it when updates
 * stop.
 */
package com.zenlelin.toolkit;

import java.awt.Point;
import com.zenlelin.rtmp.AmfType;
import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.CVHAMFInvoke;
import com.zenlelin.rtmp.InvokeHandler;
import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.rtmp.SharedObject;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JDialog;
import javax.swing.Timer;

public class LaserPenClient extends RtmpClient implements InvokeHandler, ActionListener {
	protected Point penPoint = null;
	protected Boolean blinkOn = false;

	protected String connectUrl;
	protected String utilsName;
	protected ArrayList connectArgs = new ArrayList();
	protected SharedObject utilsConnection = null;
	/**
	 * initialPending makes onResponse skip the first shared-object response after each reset.
	 */
	protected boolean initialPending = true;

	protected JDialog penDialog = null;
	/**
	 * hideTimer collapses the pen 5 s after the last update, and blinkTimer toggles it every 200
	 * ms; each pen update restarts both.
	 */
	protected Timer hideTimer = new Timer(5000, this);
	protected Timer blinkTimer = new Timer(200, this);

	public LaserPenClient( ) {
		super();
	}

	public long connect( String url, String utils) {
		// A null url is rejected before any state changes; utils must not be null, because its
		// length is read below.
		if (url == null) return ERROR_INVALID_PACKET;
		
		reset();
		
		// store the arguments for a later reconnect
		this.connectUrl = url;
		this.utilsName = utils;
		
		//reset pending transaction
		pendingTransactionId = -1;

		//grab extra parameters
		connectArgs = new ArrayList();
		// A utils name of "room?x=1" adds the string "utils_room", the same name
		// handleInboundPacket later opens; a "?" at index 0 is kept.
		if (utils.length() > 0) {
			String cname = utils;
			if (cname.indexOf("?") > 0) cname = cname.substring(0, cname.indexOf("?"));
			connectArgs.add(new CVHAMFData("utils_" + cname));
		}

		//check for query params
		String cUrl = url;
		int p = cUrl.indexOf("?");
		if (p > 0) {
			String qs = cUrl.substring(p+1);
			cUrl = cUrl.substring(0, p);
			
			String[] params = qs.split("&");
			if (params != null) {
				for (int i = 0; i < params.length; ++i) {
					String typeS = "s";
					String value = params[i];
					// Only a single-letter prefix before "=" selects a type, so
					// "d=1.5&b=true&n=&hi" adds 1.5, true, null and "hi". An item like "key=v" has
					// its "=" at index 3, so it is sent whole as a string, and an unknown letter
					// such as "x=5" adds nothing.
					int p2 = value.indexOf("=");
					if (p2 == 1) {
						typeS = value.substring(0, p2);
						value = value.substring(p2+1);
					}

					if (typeS.equals("s")) {
						connectArgs.add(new CVHAMFData(value));
					} else if (typeS.equals("d")) {
						connectArgs.add(new CVHAMFData(Double.parseDouble(value)));
					} else if (typeS.equals("b")) {
						connectArgs.add(new CVHAMFData(Boolean.parseBoolean(value)));
					} else if (typeS.equals("n")) {
						connectArgs.add(new CVHAMFData(AmfType.ValNull));
					}
				}
			}
		}
		return connect(cUrl);		
	}
	
	public long reset() {
		utilsConnection = null;
		initialPending = true;
		
		return close();
	}
	
	public long reconnect() {
		reset();
		
		// Before any connect, connectUrl is null, so this returns ERROR_INVALID_PACKET; otherwise
		// connect resets again and rebuilds the arguments.
		return connect(connectUrl, utilsName);
	}
	
	@Override
	protected long sendInvoke(CVHAMFInvoke invoke) {
		//append connect args if any
		if ((connectArgs != null)) {
			invoke.m_array.addAll(connectArgs);
		}
		
		//send invoke
		return super.sendInvoke(invoke);
	}
	
	@Override
	public long queuePacket(CVHAMF p) {
		//debug
		logPacket("utils ->", p);

		//send packet
		return super.queuePacket(p);
	}
	
	@Override
	protected long handleInboundPacket(CVHAMF p) {
		long hr = super.handleInboundPacket(p);
		if (hr < 0) return hr;
		
		//log packet
		logPacket("utils <-", p);
		
		//re-send packets of type 5
		if (p.m_bType == 5) {
			queuePacket(new CVHAMF(p));
		}
		
		//intercept invoke to setup other meta channels
		else if (p.m_bType == 20) {
			// Acts only on a _result whose second value equals a positive pendingTransactionId;
			// connect sets that id to -1, so nothing matches until it holds a positive id.
			CVHAMFInvoke invoke = new CVHAMFInvoke();
			hr = invoke.loadData(p.m_data);
			if (hr < 0) return hr;

			//this is the result of the pending call, open the utils shared object
			if (invoke.m_array.size() > 0 && invoke.m_array.get(0).m_eType == AmfType.ValString &&
				invoke.m_array.get(0).m_csVal.compareTo("_result") == 0 &&
				invoke.m_array.size() >= 2 && invoke.m_array.get(1).m_eType == AmfType.ValNumber &&
				pendingTransactionId > 0 && invoke.m_array.get(1).m_numVal == pendingTransactionId) {

				//create laser pen channel
				String cname = utilsName;
				if (cname.indexOf("?") > 0) cname = cname.substring(0, cname.indexOf("?"));
				utilsConnection = getSharedObject("utils_" + cname);
				utilsConnection.addListener(this);
				utilsConnection.connect();
			}
		}

		return hr; //no error
	}

	public void onResponse(Object jo, TreeMap changeMap) {
		if (jo == utilsConnection) {
			// The first response after each reset only clears initialPending, whatever it holds;
			// later ones carrying a laserpen object move the pen.
			if ((changeMap != null) && !initialPending) {
				CVHAMFData penData = (CVHAMFData) changeMap.get("laserpen");

				if ((penData!=null) && penData.m_eType == AmfType.ValObject) {
					System.out.println("laserpen - " + penData.storeString(true));
					// x and y must arrive as strings holding integers, or parseInt throws.
					if (penPoint == null) penPoint = new Point();
					
					// move the pen to new location
					penPoint.x = Integer.parseInt(penData.findName("x").m_csVal);
					penPoint.y = Integer.parseInt(penData.findName("y").m_csVal);

					// create the pen window if it is not allocated
					if (penDialog == null) {
						penDialog = new JDialog();
						penDialog.setUndecorated(true);
						penDialog.setAlwaysOnTop(true);
						penDialog.setName("ZenlelinScreenShare:Toolbar");
						penDialog.setTitle("ZenlelinScreenShare:Toolbar");
						penDialog.setLayout(null);
					}

					// stop any hide timer and force show
					hideTimer.stop();
					blinkTimer.stop();
					
					// color is a hex string without "#", so "ff0000" gives red. The bounds make an
					// 11 by 11 square centred on the point: a pen at (100, 50) covers 95..105 by
					// 45..55.
					penDialog.getContentPane().setBackground(Color.decode("#" + penData.findName("color").m_csVal));
					penDialog.setBounds(new Rectangle(penPoint.x-5, penPoint.y-5, 11, 11));
					if (!penDialog.isVisible()) penDialog.setVisible(true);

					// restart hide and blink timers
					hideTimer.start();
					blinkTimer.start();
				}
			}

			//reset initial pending flag
			initialPending = false;			
		}
	}
	
	public void onInvoke(Object jo, CVHAMFInvoke invoke) {
		
	}
	
	public void actionPerformed(ActionEvent e) {
		// Both timers start only after onResponse has set penPoint and penDialog, so neither is
		// null here. The hide tick stops both timers and shrinks the dialog to zero size rather
		// than hiding it.
		if (e.getSource() == hideTimer) {
			hideTimer.stop();
			blinkTimer.stop();
			penDialog.setBounds(new Rectangle(penPoint.x-5, penPoint.y-5, 0, 0));
		}
		else if (e.getSource() == blinkTimer) {
			if (blinkOn) {
				penDialog.setBounds(new Rectangle(penPoint.x-5, penPoint.y-5, 11, 11));
			} else {
				penDialog.setBounds(new Rectangle(penPoint.x-5, penPoint.y-5, 0, 0));
			}
			// blinkOn is not reset when the timers restart, so the first tick after an update may
			// either show or hide the square.
			blinkOn = !blinkOn;
		}
		
	}
}

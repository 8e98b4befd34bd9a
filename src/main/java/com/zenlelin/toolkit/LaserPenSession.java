/*
 * Runs an RTMP client that shows a remote laser-pen position as a small always-on-top window. open
 * turns the url query into connect arguments and connects; when the matching connect _result
 * arrives, handleInboundPacket joins the shared object "utils_<args>". Each later update of that
 * object passes through onResponse, which moves an undecorated 11x11 dialog to the "laserpen" x
 * and y in its color. Two Swing timers call actionPerformed: the 200 ms one toggles the dialog
 * between full and zero size to make it blink, and the 5 s one collapses it when no update has
 * come in.
 */
package com.zenlelin.toolkit;

import com.zenlelin.rtmp.CVHAMF;
import com.zenlelin.rtmp.AmfType;
import com.zenlelin.rtmp.CVHAMFData;
import com.zenlelin.rtmp.CVHAMFInvoke;
import com.zenlelin.rtmp.InvokeHandler;
import com.zenlelin.rtmp.RtmpClient;
import com.zenlelin.rtmp.SharedObject;
import java.awt.Point;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JDialog;
import javax.swing.Timer;

// session that connects to a utils shared object and shows the laser pen position in an overlay
public class LaserPenSession extends RtmpClient implements InvokeHandler, ActionListener
{
	protected String url;
	protected String argText;
	/**
	 * Appended to every invoke sent through sendInvoke, the connect included.
	 */
	protected ArrayList arguments = new ArrayList();
	protected SharedObject utilsSession = null;
	protected Point laserPoint = null;
	/**
	 * While true, the next shared-object response is skipped so that only later updates move the
	 * pointer.
	 */
	protected boolean awaitingFirstPoint = true;
	protected JDialog overlayDialog = null;
	/**
	 * Both timers report to this object, and actionPerformed tells them apart by source.
	 */
	protected Timer hideTimer = new Timer(5000, this);
	protected Timer blinkTimer = new Timer(200, this);
	protected Boolean pointerVisible = false;
	
	// opens the session; url query parameters become connect arguments
	public long open(String url, String args)
	{
		// null url
		if (url == null)
			return ERROR_INVALID_PACKET;

		// Clears the shared object and closes the connection before the fields are rebuilt.
		reset();

		this.url = url;
		this.argText = args;
		
		String path = url;
		
		pendingTransactionId = -1;
		this.arguments = new ArrayList();
		
		// The first argument is built from args up to any "?": "room7?x=1" gives "utils_room7".
		if (args.length() > 0) {
			
			String s = args;
			if (s.indexOf("?") > 0)
				s = s.substring(0, s.indexOf("?"));
			this.arguments.add(new CVHAMFData("utils_"+s));
		}
		
		// Each query item may carry a one-letter type: "d=2.5" adds a number 2.5, "b=true" adds a
		// boolean, "n=" adds null, and a plain "abc" adds the string "abc"; any other letter is
		// skipped.
		int location = path.indexOf("?");
		if (location > 0) {
			
			String paramString = path.substring(location+1);
			path = path.substring(0, location);
			
			String [] params = paramString.split("&");
			
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					
					String pair = "s";
					String values = params[i];
					
					int typeIdx = values.indexOf("=");
					if (typeIdx == 1) {
						pair = values.substring(0, typeIdx);
						values = values.substring(typeIdx+1);
					}
					
					if (pair.equals("s"))
						this.arguments.add(new CVHAMFData(values));
					else if (pair.equals("d"))
						this.arguments.add(new CVHAMFData(Double.parseDouble(values)));
					else if (pair.equals("b"))
						this.arguments.add(new CVHAMFData(Boolean.parseBoolean(values)));
					else if (pair.equals("n"))
						this.arguments.add(new CVHAMFData(AmfType.ValNull));
				}
			}
		}
		
		// Connects to the path with the query removed.
		return connect(path);
	}

	// closes the current connection of the session
	public long reset()
	{
		utilsSession = null;
		awaitingFirstPoint = true;
		
		return close();
	}
	
	public long reconnect()
	{
		reset();
		
		return open(url, argText);
	}

	// override base class
	@Override
	protected long sendInvoke(CVHAMFInvoke amfBody)
	{
		if (arguments != null)
			amfBody.m_array.addAll(arguments);
		
		return super.sendInvoke(amfBody);
	}

	// override base class
	@Override
	public long queuePacket(CVHAMF flvMessage)
	{
		logPacket("utils ->", flvMessage);
		
		return super.queuePacket(flvMessage);
	}
	
	// handles messages received on the connection
	@Override
	protected long handleInboundPacket(CVHAMF flvMessage)
	{
		long status = super.handleInboundPacket(flvMessage);
		
		// on fail to parse inbound data, don't manage the session
		if (status < 0)
			return status;

		logPacket("utils <-", flvMessage);
		
		// Type 5 messages are queued straight back as a copy.
		if (flvMessage.m_bType == 5) {
			// echo the message back
			queuePacket(new CVHAMF(flvMessage));
		}
		else if (flvMessage.m_bType == 20) {
		
			CVHAMFInvoke amfBody = new CVHAMFInvoke();
			
			status = amfBody.loadData(flvMessage.m_data);
			if (status < 0)
				return status;
			
			// simple response to connect has gone back
			if (amfBody.m_array.size() > 0 && 
				amfBody.m_array.get(0).m_eType == AmfType.ValString && 
				amfBody.m_array.get(0).m_csVal.compareTo("_result") == 0) {
				
				// Only a _result whose id matches the pending connect transaction leads to joining
				// the shared object.
				if (amfBody.m_array.size() >= 2 && 
					amfBody.m_array.get(1).m_eType == AmfType.ValNumber &&
					pendingTransactionId > 0 &&
					amfBody.m_array.get(1).m_numVal == pendingTransactionId) {
					
					String s = argText;
					if (s.indexOf("?") > 0)
						s = s.substring(0, s.indexOf("?"));
					
					// The name here must match the first connect argument built in open.
					this.utilsSession = getSharedObject("utils_"+s);
					
					this.utilsSession.addListener(this);
					this.utilsSession.connect();
				}
			}
		}

		return status;
	}
	
	public void onResponse(Object sessionObject, TreeMap keyValues)
	{
		if (sessionObject == utilsSession) {
			
			// The first response after connecting is skipped, and responses from any other shared
			// object are ignored.
			if (keyValues != null && awaitingFirstPoint == false) {

				CVHAMFData v = (CVHAMFData)keyValues.get("laserpen");
				if (v != null && v.m_eType == AmfType.ValObject) {
					
					System.out.println("laserpen - "+v.storeString(true));
					
					if (laserPoint == null)
						laserPoint = new Point();
					
					// The x, y and color fields arrive as strings; color is treated as hex after
					// "#".
					laserPoint.x = Integer.parseInt(v.findName("x").m_csVal);
					laserPoint.y = Integer.parseInt(v.findName("y").m_csVal);

					if (overlayDialog == null) {
						overlayDialog = new JDialog();
						
						overlayDialog.setUndecorated(true);
						overlayDialog.setAlwaysOnTop(true);
						overlayDialog.setName("ZenlelinScreenShare:Toolbar");
						overlayDialog.setTitle("ZenlelinScreenShare:Toolbar");
						overlayDialog.setLayout(null);
					}
					
					// Stopping and then restarting the timers makes the 5 s hide count from the
					// most recent update.
					hideTimer.stop();
					blinkTimer.stop();

					overlayDialog.getContentPane().setBackground(Color.decode("#"+v.findName("color").m_csVal));
					overlayDialog.setBounds(new Rectangle(laserPoint.x-5, laserPoint.y-5, 11, 11));

					if (overlayDialog.isVisible() == false) {
						overlayDialog.setVisible(true);
					}
					
					hideTimer.start();
					blinkTimer.start();
				}
			}
			
			awaitingFirstPoint = false;
		}
	}
	
	public void onInvoke(Object sessionObject, CVHAMFInvoke amfBody)
	{
	}
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() == hideTimer) {
			hideTimer.stop();
			blinkTimer.stop();
			
			// Hidden by shrinking the dialog to zero size, not by disposing it; it stays hidden
			// until the next update restarts both timers.
			overlayDialog.setBounds(new Rectangle(laserPoint.x-5, laserPoint.y-5, 0, 0));
		}
		else if (event.getSource() == blinkTimer) {
			// Each tick alternates between full and zero size, starting from whatever state
			// pointerVisible holds.
			if (pointerVisible)
				overlayDialog.setBounds(new Rectangle(laserPoint.x-5, laserPoint.y-5, 11, 11));
			else
				overlayDialog.setBounds(new Rectangle(laserPoint.x-5, laserPoint.y-5, 0, 0));
				
			pointerVisible = !pointerVisible;
		}
	}
}

package com.zenlelin.toolkit;

import com.zenlelin.rtmp.AmfBody;
import com.zenlelin.rtmp.AmfType;
import com.zenlelin.rtmp.AmfValue;
import com.zenlelin.rtmp.BaseSession;
import com.zenlelin.rtmp.FlvTag;
import com.zenlelin.rtmp.FrameFlag;
import com.zenlelin.rtmp.SharedObjectSession;
import com.zenlelin.geom.Point;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JDialog;
import javax.swing.Timer;

// session that connects to a utils shared object and shows the laser pen position in an overlay
public class LaserPenSession extends BaseSession implements FrameFlag, ActionListener
{
	protected String url;
	protected String argText;
	protected ArrayList arguments = new ArrayList();
	protected SharedObjectSession utilsSession = null;
	protected Point laserPoint = null;
	protected boolean awaitingFirstPoint = true;
	protected JDialog overlayDialog = null;
	protected Timer hideTimer = new Timer(5000, this);
	protected Timer blinkTimer = new Timer(200, this);
	protected Boolean pointerVisible = false;
	
	// opens the session; url query parameters become connect arguments
	public long open(String url, String args)
	{
		// null url
		if (url == null)
			return ERR_NULL_URL;

		// Any previous connection is closed first; reset also drops the shared object.
		reset();

		this.url = url;
		this.argText = args;
		
		String path = url;
		
		// -1 keeps a "_result" from being matched until the base class assigns a positive connect
		// id.
		connectRequestId = -1;
		this.arguments = new ArrayList();
		
		// The part of args before "?" becomes the first connect argument, e.g. "room7?x=1" gives
		// "utils_room7". The same name is used for the shared object later.
		if (args.length() > 0) {
			
			String s = args;
			if (s.indexOf("?") > 0)
				s = s.substring(0, s.indexOf("?"));
			this.arguments.add(new AmfValue("utils_"+s));
		}
		
		// The query string becomes further connect arguments, split on "&". An item without a
		// one-letter prefix before "=" is added whole as a string, e.g. "abc".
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
					
					if (pair == "s")
						this.arguments.add(new AmfValue(values));
					else if (pair == "d")
						this.arguments.add(new AmfValue(Double.parseDouble(values)));
					else if (pair == "b")
						this.arguments.add(new AmfValue(Boolean.parseBoolean(values)));
					else if (pair == "n")
						this.arguments.add(new AmfValue(AmfType.ValNull));
				}
			}
		}
		
		// Only the path without the query is used for the connection.
		return openConnection(path);
	}

	// closes the current connection of the session
	public long reset()
	{
		utilsSession = null;
		awaitingFirstPoint = true;
		
		return closeConnection();
	}
	
	public long reconnect()
	{
		reset();
		
		return open(url, argText);
	}

	// override base class
	@Override
	protected long sendCommand(AmfBody amfBody)
	{
		// The arguments are appended to every command sent through here, after the command's own
		// values.
		if (arguments != null)
			amfBody.values.addAll(arguments);
		
		return super.sendCommand(amfBody);
	}

	// override base class
	@Override
	public long send(FlvTag flvMessage)
	{
		logMessage("utils ->", flvMessage);
		
		return super.send(flvMessage);
	}
	
	// handles messages received on the connection
	@Override
	protected long onMessage(FlvTag flvMessage)
	{
		long status = super.onMessage(flvMessage);
		
		// on fail to parse inbound data, don't manage the session
		if (status < 0)
			return status;

		logMessage("utils <-", flvMessage);
		
		// Type 5 messages are answered with a copy of themselves.
		if (flvMessage.type == 5) {
			// echo the message back
			send(new FlvTag(flvMessage));
		}
		else if (flvMessage.type == 20) {
		
			AmfBody amfBody = new AmfBody();
			
			status = amfBody.decode(flvMessage.payload);
			if (status < 0)
				return status;
			
			// simple response to connect has gone back
			if (amfBody.values.size() > 0 && 
				((AmfValue)amfBody.values.get(0)).type == AmfType.ValString && 
				((AmfValue)amfBody.values.get(0)).text.compareTo("_result") == 0) {
				
				// Only the "_result" whose transaction id matches the connect request opens the
				// shared object and registers this session as its listener.
				if (amfBody.values.size() >= 2 && 
					((AmfValue)amfBody.values.get(1)).type == AmfType.ValNumber &&
					connectRequestId > 0 &&
					((AmfValue)amfBody.values.get(1)).number == connectRequestId) {
					
					String s = argText;
					if (s.indexOf("?") > 0)
						s = s.substring(0, s.indexOf("?"));
					
					this.utilsSession = connect("utils_"+s);
					
					this.utilsSession.addListener(this);
					this.utilsSession.start();
				}
			}
		}

		return status;
	}
	
	public void handleLaserPen(Object sessionObject, TreeMap keyValues)
	{
		// Updates from other sessions are ignored. The first update after each (re)connect is
		// skipped, because awaitingFirstPoint is cleared only after the check.
		if (sessionObject == utilsSession) {
			
			if (keyValues != null && awaitingFirstPoint == false) {

				AmfValue v = (AmfValue)keyValues.get("laserpen");
				if (v != null && v.type == AmfType.ValObject) {
					
					System.out.println("laserpen - "+v.toText(true));
					
					if (laserPoint == null)
						laserPoint = new Point();
					
					laserPoint.x = Integer.parseInt(v.findProperty("x").text);
					laserPoint.y = Integer.parseInt(v.findProperty("y").text);

					if (overlayDialog == null) {
						overlayDialog = new JDialog();
						
						overlayDialog.setUndecorated(true);
						overlayDialog.setAlwaysOnTop(true);
						overlayDialog.setName("ZenlelinScreenShare:Toolbar");
						overlayDialog.setTitle("ZenlelinScreenShare:Toolbar");
						overlayDialog.setLayout(null);
					}
					
					// Both timers restart on every update, so the pointer hides 5 s after the last
					// one and blinks every 200 ms until then.
					hideTimer.stop();
					blinkTimer.stop();

					// The color property is a hex string without the leading "#".
					overlayDialog.getContentPane().setBackground(Color.decode("#"+v.findProperty("color").text));
					// An 11x11 box centred on the point, covering x-5 to x+5.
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
	
	public void handleCommand(Object sessionObject, AmfBody amfBody)
	{
	}
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() == hideTimer) {
			hideTimer.stop();
			blinkTimer.stop();
			
			// Hiding collapses the dialog to zero size instead of making it invisible.
			overlayDialog.setBounds(new Rectangle(laserPoint.x-5, laserPoint.y-5, 0, 0));
		}
		else if (event.getSource() == blinkTimer) {
			// Each tick toggles between the 11x11 box and zero size.
			if (pointerVisible)
				overlayDialog.setBounds(new Rectangle(laserPoint.x-5, laserPoint.y-5, 11, 11));
			else
				overlayDialog.setBounds(new Rectangle(laserPoint.x-5, laserPoint.y-5, 0, 0));
				
			pointerVisible = !pointerVisible;
		}
	}
}

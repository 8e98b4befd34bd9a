package com.zenlelin.toolkit;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.Timer;

/**
 * The remote pointer of a publishing session: an 11x11 always-on-top dot centred on the point the
 * server's "laserpen" update names, hidden again when no update comes for 5 s.
 */
public class LaserPenOverlay implements ActionListener
{
	protected JDialog penDialog = null;
	protected Rectangle bounds = null;
	protected Timer hideTimer = new Timer(5000, this);

	/** The colour is hex without "#", e.g. "ff0000". */
	public void show(int x, int y, String color)
	{
		if (penDialog == null)
		{
			penDialog = new JDialog();
			penDialog.setUndecorated(true);
			penDialog.setAlwaysOnTop(true);
			penDialog.setName("ZenlelinScreenShare:LaserPen");
			penDialog.setTitle("ZenlelinScreenShare:LaserPen");
			penDialog.setLayout(null);
		}
		hideTimer.stop();
		penDialog.getContentPane().setBackground(Color.decode("#" + color));
		bounds = new Rectangle(x - 5, y - 5, 11, 11);
		penDialog.setBounds(bounds);
		if (!penDialog.isVisible())
			penDialog.setVisible(true);
		hideTimer.start();
	}

	public void actionPerformed(ActionEvent e)
	{
		hideTimer.stop();
		penDialog.setBounds(new Rectangle(bounds.x, bounds.y, 0, 0));
	}
}

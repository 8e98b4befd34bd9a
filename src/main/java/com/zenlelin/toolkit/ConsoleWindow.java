/*
 * Shows toolkit events in a Swing text window a third of the screen wide and half of it high. It
 * keeps the last 100 formatted messages and redraws all of them on each event. Built with false,
 * it has no frame and ignores every event.
 */
package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.IVHEventHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ConsoleWindow implements IVHEventHandler, ActionListener
{
	private JFrame frame = null;
	private JTextArea textArea = null;

	public ArrayList messages = new ArrayList<String>();
	
	public ConsoleWindow(boolean consoleEnabled)
	{
		if(consoleEnabled == false)
		{
			return;
		}

		frame = new JFrame("Java Console");
		
		Dimension fullscreen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension section = new Dimension(fullscreen.width / 3, fullscreen.height / 2);
		
		frame.setBounds(0, 0, section.width, section.height);

		textArea = new JTextArea();
		textArea.setEditable(false);
		JButton resetButton = new JButton("clear");
		
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
		frame.getContentPane().add(resetButton, BorderLayout.SOUTH);
		frame.setVisible(true);
		resetButton.addActionListener(this);
	}
	
	public void VHEvent(String op, String code, String desc)
	{
		// Checking textArea first means a disabled console drops every event, startup ones
		// included.
		if(textArea == null)
		{
			return;
		}
		else if(op == null)
		{
			messages.add(String.format("%s %s\n", code, desc));
		}
		else if(op.compareTo("startup") == 0)
		{
			System.out.println(String.format("[%s] %s", code, desc));
			return;
		}
		else
		{
			messages.add(String.format("event: op: %s, code: %s, desc: %s\n", op, code, desc));
		}

		// The oldest lines are removed first, so the 101st message pushes out the first.
		while(messages.size() > 100)
		{
			messages.remove(0);
		}
		
		String text = "";
		
		for(int i = 0; i < messages.size(); ++i)
		{
			text = text + (String) messages.get(i);
		}
		
		textArea.setText(text);
		// Moving the caret to the end scrolls the view to the newest line.
		textArea.setCaretPosition(text.length());
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Only the display is cleared; messages keeps its lines, so the next event shows up to the
		// last 100 again.
		textArea.setText("");
	}
	
	public void disposeFrame()
	{
		if(frame != null) frame.dispose();
	}
}

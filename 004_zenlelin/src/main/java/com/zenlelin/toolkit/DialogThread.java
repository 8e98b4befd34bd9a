package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.IVHEventHandler;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class DialogThread extends Thread {

	protected IVHEventHandler listener = null;
	protected String message;
	protected String options;
	protected JDialog dialog;
	
	public DialogThread(IVHEventHandler listener, String msg, String opt, JDialog dialog) {
		this.listener = listener;
		message = msg;
		options = opt;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		// options is a comma-separated list "type,messageType,optionType,title". Missing fields
		// keep the defaults below, and a null options string throws here.
		String[] opt = options.split(",");
		String type = "message";
		String message_type = "0";
		String option_type = "0";
		String title = "information";
		if(opt.length > 0) type = opt[0];
		if(opt.length > 1) message_type = opt[1];
		if(opt.length > 2) option_type = opt[2];
		if(opt.length > 3) title = opt[3];

		int result = -1;
		if(type.compareTo("message") == 0) {
			// Integer.parseInt throws on a non-numeric field, which ends the thread before the
			// listener hears anything.
			JOptionPane.showMessageDialog(dialog, message, title, Integer.parseInt(message_type));
			result = 0; // JOptionPane.OK_OPTION
		} else if(type.compareTo("confirm") == 0){
			result = JOptionPane.showConfirmDialog(dialog, message, title, Integer.parseInt(option_type), Integer.parseInt(message_type));
		}
		
		// A type other than "message" or "confirm" shows nothing and reports -1.
		if(listener != null) {
			listener.VHEvent("showdialog", String.valueOf(result), message);
		}
	}
}

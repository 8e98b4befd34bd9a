/*
 * Shows a Swing message or confirm dialog on its own thread, configured by a comma-separated
 * options string, and reports the user's answer to an optional listener as a "showdialog" event.
 */
package com.zenlelin.toolkit;

import com.zenlelin.toolkit.util.IVHEventHandler;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Threaded dialogs.
 */
public class DialogThread
extends Thread
{
    protected JDialog parent;
    protected String message;
    protected String options;
    protected IVHEventHandler listener = null;
    
    public DialogThread(IVHEventHandler inListener, String inMessage, String inOptions, JDialog inParent) {
        listener = inListener;
        message  = inMessage;
        options  = inOptions;
        parent   = inParent;
    }
    
    @Override
    public void run() {
        // Options are read by position as type, message type, option type and title, and any
        // missing part keeps its default. For example, "confirm,3,1,Save" shows a confirm dialog
        // with option type 1, message type 3 and title "Save". An empty string splits to a single
        // empty type, which matches neither branch.
        String[] array = options.split(",");
        String type = "message";
        String messageType = "0";
        String optionType = "0";
        String title = "information";
        if (array.length > 0) {
            type = array[0];
        }
        if (array.length > 1) {
            messageType = array[1];
        }
        if (array.length > 2) {
            optionType = array[2];
        }
        if (array.length > 3) {
            title = array[3];
        }
        
        // The answer stays -1 for an unknown type, is 0 after a plain message, and is the dialog's
        // return value for a confirm. A non-numeric type field makes parseInt throw.
        int answer = -1;
        if (type.compareTo("message") == 0) {
            JOptionPane.showMessageDialog(parent, this.message, title, Integer.parseInt(messageType));
            answer = 0;
        } else if(type.compareTo("confirm") == 0) {
            answer = JOptionPane.showConfirmDialog(parent, this.message, title, Integer.parseInt(optionType), Integer.parseInt(messageType));
        }
        if (listener != null) {
            listener.VHEvent("showdialog", String.valueOf(answer), this.message);
        }
    }
}

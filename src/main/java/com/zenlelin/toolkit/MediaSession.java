package com.zenlelin.toolkit;

import com.zenlelin.rtmp.StreamFileWriter;
import com.zenlelin.toolkit.permission.PermissionManager;
import com.zenlelin.toolkit.util.IVHEventHandler;

import java.io.IOException;

/**
 * Opens one media target for a URL: a server connection when the URL has a scheme, otherwise a
 * local stream file writer.
 */
public class MediaSession {
    public int handle = 0;
    public String url;
    public boolean started = false;
    public boolean paused = false;
    public boolean closed = false;
    
    public ServerConnection connection = null;
    public StreamFileWriter publisher = null;
    
    protected IVHEventHandler eventHandler = null;
    
    public MediaSession(String module, String url, IVHEventHandler eventHandler) {
        this.eventHandler = eventHandler;
        this.url = url;
        
        handle = PermissionManager.getInstance().getPolicy().register(module, url);
        // A zero handle means registration was refused; the session then keeps neither a
        // connection nor a publisher.
        if (handle == 0)
            return;

        if (this.url.indexOf("://") > 0) {
            // The host name "server" selects a capture session; any other host gets a publishing
            // connection.
            if (this.url.indexOf("://server/") > 0 || this.url.indexOf("://server:") > 0)
                connection = new CaptureSession();
            else
                connection = new RtmpPublishConnection();
            
            // The handler is set before connecting so events raised during connect reach it.
            connection.setEventHandler(this.eventHandler);
            connection.connect(this.url);
        }
        else {
            // no scheme: write the stream to a local target
            publisher = new StreamFileWriter();
            publisher.open(url);
        }
    }
    
    /**
     * Fields are cleared after closing, so calling this again does nothing.
     */
    public void release() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        if (publisher != null) {
            try {
                publisher.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            publisher = null;
        }
    }
}
